/*
 * Reuses FragPeriodic's list, loading and deletion, but shows one-time payments: isPeriodic
 * returns false, so the shared filter keeps payments whose period is below 2. Tapping a payment
 * offers edit or delete of that single payment instead of the series actions.
 */
package ru.alrolor.bp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.activities.EditPayment;
import ru.alrolor.bp.data.Payment;

/**
 * Отображает список единоразовых платежей
 */
public class FragOnce extends FragPeriodic implements IReloadableFragment {

    public static FragOnce newInstance() {
        return new FragOnce();
    }

    @Override
    protected boolean isPeriodic() {
        return false;
    }

    @Override
    public void onPaymentClick(final Payment payment) {
        new AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
                .setTitle(payment.name)
                .setItems(new CharSequence[]{res.getString(R.string.cnt_edit), res.getString(R.string.cnt_delete)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item 0 is edit; the only other item is delete, handled by the inherited
                        // deleteOne, which also reloads the list.
                        if (item == 0) {
                            Intent intentEditPayment = new Intent();
                            BpApp.setIntentClass(intentEditPayment, EditPayment.class.getSimpleName());
                            intentEditPayment.putExtra(BpApp.ns() + ".PaymentId", payment.id);
                            intentEditPayment.putExtra(BpApp.ns() + ".EditDate", 0);

                            startActivity(intentEditPayment);
                        } else {
                            deleteOne(payment);
                        }
                    }
                }).show();
    }
}
