/*
 * CalendarItem is a plain holder for one calendar grid cell: its position and date, its payments,
 * a selection flag, and precomputed display text, colors and balance.
 */
package ru.alrolor.bp.data;

import java.util.ArrayList;

public class CalendarItem {

	public int index;
	public boolean isCurrentMonth;
	public int date;
	public ArrayList<Payment> payments = null;
	
	public boolean selected = false;

	public String dateStr;
	public int dateColor;
	public int dateTypeface;
	public String amountStr;
	public int amountColor;
	public double balance;
	public boolean balanceChangePositive;
	public boolean balanceChangeNegative;
	
	public CalendarItem(int index) {
		this.index = index;
	}

	
}
