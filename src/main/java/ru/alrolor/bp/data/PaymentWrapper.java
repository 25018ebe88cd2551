/*
 * Pairs a payment with one occurrence's date, a dateHeader value and an amount. loadedMore starts
 * false.
 */
package ru.alrolor.bp.data;

public class PaymentWrapper {

	public Payment payment;
	public int dateHeader;
	public int date;
	public double amount;
	public boolean loadedMore = false;
	
	public PaymentWrapper(Payment payment, int date, int dateHeader, double amount)
	{
		this.payment = payment;
		this.dateHeader = dateHeader;
		this.date = date;
		this.amount = amount;
	}
}
