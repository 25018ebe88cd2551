/*
 * Callbacks for tapping a payment and marking it paid or unpaid on a date.
 */
package ru.alrolor.bp.activities;

import ru.alrolor.bp.data.Payment;

public interface IOnPaymentClick {
  void onPaymentClick(Payment payment);
  void onPaid(Payment payment, int date, boolean paid);
}
