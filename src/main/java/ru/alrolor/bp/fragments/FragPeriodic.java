/*
 * Lists the payments of the main accounts, keeping the repeating ones or, in the FragOnce
 * subclass, the one-time ones, as chosen by isPeriodic. Each onResume, reload and deletion starts
 * a LoadingTask. The task reads all payments for the main accounts on a background thread, filters
 * them by period and swaps the result into the adapter on the UI thread. Tapping a payment opens a
 * menu to edit it in EditPayment or delete it with its parts.
 */
package ru.alrolor.bp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.activities.EditPayment;
import ru.alrolor.bp.activities.IOnPaymentClick;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.listadapters.PaymentsRecAdapter;

/**
 * Показывает список повторяющихся платежей
 */
public class FragPeriodic extends Fragment implements IOnPaymentClick, IReloadableFragment {

    protected RecyclerView.LayoutManager layoutManager;
    protected PaymentsRecAdapter adapter;
    protected View vRoot = null;
    protected RecyclerView recyclerView;
    /**
     * Cached in onCreateView for the click dialogs, including those in subclasses.
     */
    protected Resources res;

    public static FragPeriodic newInstance() {
        return new FragPeriodic();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        res = getResources();

        vRoot = inflater.inflate(R.layout.frag_payments, container, false);

        layoutManager = new LinearLayoutManager(getActivity());
        // The adapter reports taps back to this fragment through IOnPaymentClick.
        adapter = new PaymentsRecAdapter(this, getActivity());
        recyclerView = (RecyclerView)vRoot.findViewById(R.id.frag_payments_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return vRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        new LoadingTask().execute(isPeriodic());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void reload() {
        // Before onCreateView there is no adapter to fill; onResume loads once the view exists.
        if (recyclerView != null)
            new LoadingTask().execute(isPeriodic());
    }

    /**
     * Subclasses override this to switch the list to one-time payments.
     */
    protected boolean isPeriodic() {
        return true;
    }

    protected class LoadingTask extends AsyncTask<Boolean, Void, ArrayList<Payment> > {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Payment> doInBackground(Boolean... bs) {
            boolean isPeriodic = bs[0];

            DBA dba = new DBA(BpApp.getContext());
            dba.open();
            Payment[] allPayments = dba.getPaymentsForAccounts(BpApp.getSettings().MainAccounts);
            dba.close();

            ArrayList<Payment> showPayments = new ArrayList<>();

            for (Payment p : allPayments) {
                // && binds tighter than ||, so a payment with period 3 shows only in the periodic
                // list, and one with period 1 or 0 only in the one-time list; each payment lands
                // in exactly one of the two.
                if (isPeriodic && p.period > 1 || !isPeriodic && p.period < 2)
                    showPayments.add(p);
            }

            return showPayments;
        }

        @Override
        protected void onPostExecute(ArrayList<Payment> dataset) {
            adapter.dataset = dataset;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPaymentClick(final Payment payment) {
        new AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
                .setTitle(payment.name)
                .setItems(new CharSequence[]{res.getString(R.string.cnt_editseries), res.getString(R.string.cnt_deleteseries)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            Intent intentEditPayment = new Intent();
                            BpApp.setIntentClass(intentEditPayment, EditPayment.class.getSimpleName());
                            // The payment id selects the record to edit; EditDate is passed as 0.
                            intentEditPayment.putExtra(BpApp.ns() + ".PaymentId", payment.id);
                            intentEditPayment.putExtra(BpApp.ns() + ".EditDate", 0);

                            startActivity(intentEditPayment);
                        } else {
                            deleteOne(payment);
                        }
                    }
                }).show();
    }

    /**
     * Deletes synchronously on the calling thread, then starts a new load so the list drops the
     * payment.
     */
    protected void deleteOne(Payment payment) {
        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        dba.deletePaymentWithParts(payment, false);
        dba.close();
        new LoadingTask().execute(isPeriodic());
    }

    @Override
    public void onPaid(Payment payment, int date, boolean paid) {
        // do nothing here
    }
}
