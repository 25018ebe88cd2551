/*
 * Shows a dialog where the user picks which accounts count as main accounts and which currency
 * totals are shown in. show() reads every account from the database, adds one checkbox per account
 * (pre-checked when its id is in the stored main accounts), and fills the currency spinner from
 * those accounts' currencies. Each checkbox change or spinner selection re-runs
 * onAccountCheckboxChange, which shows a hint when the checked accounts span more than one
 * currency. OK writes the checked ids and the chosen currency to settings and reports true to the
 * owning context; Cancel reports false.
 */
package ru.alrolor.bp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.SpinnerModel;

public class DialogFilter {
    private Activity act;
    private IDialogContext cnt;
    private Spinner spinCurrency;
    /**
     * Parallel to allAccounts: chks[i] is the checkbox for allAccounts[i], and both the OK handler
     * and the hint logic depend on that index match.
     */
    private AppCompatCheckBox[] chks;
    private Account[] allAccounts;
    private TextView txtCurrencyHint;

    /**
     * The context must be an Activity that implements IDialogContext, because it is cast here and
     * used to inflate views and build the dialog.
     */
    public DialogFilter(IDialogContext cnt) {
        this.act = (Activity) cnt;
        this.cnt = cnt;
    }

    public void show() {
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_filter, (ViewGroup) act.findViewById(R.id.dlg_filter_root));
        LinearLayout container = (LinearLayout)layout.findViewById(R.id.dlg_filter_container);
        spinCurrency = (Spinner) layout.findViewById(R.id.dlg_filter_currency_spinner);
        txtCurrencyHint = (TextView)layout.findViewById(R.id.dlg_filter_txt_currency_hint);

        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        allAccounts = dba.getAllAccounts();
        dba.close();

        ArrayList<SpinnerModel> currencies = SpinnerModel.loadCurrenciesFromAccounts(act.getResources(), allAccounts);

        ArrayAdapter<SpinnerModel> dataAdapter = new ArrayAdapter<SpinnerModel>(act, android.R.layout.simple_spinner_item, currencies);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCurrency.setAdapter(dataAdapter);

        long[] mainAccounts = BpApp.getSettings().MainAccounts;
        chks = new AppCompatCheckBox[allAccounts.length];
        for (int i=0;i<allAccounts.length;i++){
            AppCompatCheckBox ch = new AppCompatCheckBox(act);
            ch.setText(allAccounts[i].name+" ("+allAccounts[i].currency+")");
            ch.setTag(allAccounts[i].id);

            for (int acc=0;acc<mainAccounts.length;acc++){
                if (mainAccounts[acc] == allAccounts[i].id){
                    ch.setChecked(true);
                    break;
                }
            }

            // Inserting at index i keeps the checkboxes in account order and places them ahead of
            // any children the layout already declares.
            container.addView(ch,i);
            chks[i]=ch;

            // The listener is attached only after setChecked, so pre-checking does not run
            // onAccountCheckboxChange while later slots of chks are still null.
            ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onAccountCheckboxChange();
                }
            });
        }
        // The hint text includes the selected currency, so changing the spinner also has to
        // refresh it.
        spinCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onAccountCheckboxChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setCurrencySelection(spinCurrency, currencies, BpApp.getSettings().getCurrency());
        // Computes the hint once directly, so it matches the initial checks and selection before
        // any listener fires.
        onAccountCheckboxChange();

        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.BPWhite_Dialog);
        builder.setView(layout);
        // Cancelling by back press or an outside tap runs neither button handler, so no
        // dialogFinishedCallback is sent in that case.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Checked accounts are collected in allAccounts order, so the saved ids keep the
                // database order.
                ArrayList<Account> mainAcc = new ArrayList<>();
                for (int i=0;i<chks.length;i++){
                    if (chks[i].isChecked()){
                        mainAcc.add(allAccounts[i]);
                    }
                }

                long[] ids = new long[mainAcc.size()];
                for (int id = 0;id<mainAcc.size();id++){
                    ids[id] = mainAcc.get(id).id;
                }

                BpApp.getSettings().setAccounts(ids);

                BpApp.getSettings().setCurrency(((SpinnerModel) spinCurrency.getSelectedItem()).getValue());

                cnt.dialogFinishedCallback(DialogId.Filter, true, null);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                cnt.dialogFinishedCallback(DialogId.Filter, false, null);
            }
        });
        builder.show();
    }

    /**
     * Takes the currency of the first checked account, then compares each later checked account
     * with it case-insensitively and stops at the first mismatch. For example, checked accounts in
     * RUB and rub count as one currency, while RUB and USD make the hint visible.
     */
    private void onAccountCheckboxChange() {
        boolean multipleCurrencies = false;
        String pickedCurrency = "";
        for (int i=0;i<chks.length;i++){
            if (chks[i].isChecked()){
                if (pickedCurrency.equalsIgnoreCase("")){
                    pickedCurrency = allAccounts[i].currency;
                } else {
                    if (!pickedCurrency.equalsIgnoreCase(allAccounts[i].currency)){
                        multipleCurrencies = true;
                        break;
                    }
                }
            }
        }

        String set_currency = ((SpinnerModel)spinCurrency.getSelectedItem()).getValue();

        String hint = String.format(act.getResources().getString(BpApp.pro() ? R.string.multcur_hint_pro : R.string.multcur_hint),
                set_currency);

        txtCurrencyHint.setText(hint);
        if (multipleCurrencies){
            txtCurrencyHint.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the hint's space reserved, so the dialog does not resize
            // when the hint toggles.
            txtCurrencyHint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Matching is case-insensitive and the loop does not stop at a match, so with duplicates the
     * last match is selected; with no match the spinner keeps its current selection.
     */
    private static void setCurrencySelection(Spinner spinner, ArrayList<SpinnerModel> cur, String selCur) {
        for (int i = 0;i<cur.size();i++){
            if (cur.get(i).getValue().equalsIgnoreCase(selCur)){
                spinner.setSelection(i);
            }
        }
    }
}
