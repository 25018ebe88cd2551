package ru.alrolor.bp.activities;

import ru.alrolor.bp.data.Payment;

/**
 * Receiver for taps on a payment and for changes to its paid flag.
 */
public interface IOnPaymentClick {
  void onPaymentClick(Payment obj);
  void onPaid(Payment obj, int parentGroup, boolean isChecked);
}
