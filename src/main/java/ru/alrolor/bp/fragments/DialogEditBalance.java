/*
 * Lets the user set an account's balance on a date by storing a one-off correction payment equal
 * to the difference. show loads all accounts into a spinner and prefills the balance that
 * BalanceCounter computes for the first account; picking another account refreshes the field. On
 * OK the typed value is compared with a freshly computed balance, and a non-zero difference is
 * inserted as a period-0 payment on that date before EditBalance is reported.
 */
package ru.alrolor.bp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BalanceCounter;
import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.NumHelper;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.SpinnerModel;

public class DialogEditBalance
{
   private IDialogContext cnt;
   private Activity act;
   private int date;

   /**
    * The context must be an Activity; a date of 0 or less means today.
    */
   public DialogEditBalance(IDialogContext _cnt, int _date)
   {
      act = (Activity)_cnt;
      cnt = _cnt;
      date = _date;
   }

   public void show()
   {
      final Resources res = act.getResources();
      final DateFormat df = DateFormat.getDateInstance();

      LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.dlg_balance, (ViewGroup)act.findViewById(R.id.dlg_balance_root));
      final EditText txt = (EditText)layout.findViewById(R.id.dlg_balance_txt_amount);
      final Spinner spin = (Spinner)layout.findViewById(R.id.dlg_balance_account);
      final View pad = layout.findViewById(R.id.dlg_balance_account_pad);

      final Calendar cBal = Calendar.getInstance();
      if (date > 0)
      {
         TimeCounter.intToCalendar(cBal, date);
      }

      // Normalised through the Calendar, so a zero date becomes today's int date.
      final int balanceDateInt = TimeCounter.calendarToInt(cBal);
      String dt = df.format(cBal.getTime());
      String title = String.format(res.getString(R.string.lbl_balance_for).replace(":", ""), dt);

      DBA dba = new DBA(BpApp.getContext());
      dba.open();
      final Account[] accs = dba.getAllAccounts();
      dba.close();

      ArrayList<SpinnerModel> lst = SpinnerModel.loadAccounts(accs);
      ArrayAdapter<SpinnerModel> dataAdapter = new ArrayAdapter<SpinnerModel>(act, android.R.layout.simple_spinner_item, lst);
      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spin.setAdapter(dataAdapter);

      spin.setSelection(0);
      // Reads accs[0] directly, so at least one account must exist.
      txt.setText(BpApp.formatCurrencyForEdit(BalanceCounter.accountBalance(accs[0], balanceDateInt, null), false));
      spin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
         @Override
         public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id)
         {
            txt.setEnabled(true);
            // Each new selection replaces any typed text with that account's balance for the date.
            txt.setText(BpApp.formatCurrencyForEdit(BalanceCounter.accountBalance(accs[position], balanceDateInt, null), false));

            txt.post(new Runnable() {
               @Override
               public void run()
               {
                  txt.setSelection(txt.getText().length());
               }
            });
         }

         @Override
         public void onNothingSelected(android.widget.AdapterView<?> parent)
         {
            // With nothing selected the field is disabled, since there is no account to correct.
            txt.setEnabled(false);
         }
      });

      // With a single account there is nothing to choose, so the spinner and its padding are
      // hidden.
      if (accs.length == 1)
      {
         spin.setVisibility(View.GONE);
         pad.setVisibility(View.GONE);
      }
      else
      {
         spin.setVisibility(View.VISIBLE);
         pad.setVisibility(View.VISIBLE);
      }

      AlertDialog dialog = new AlertDialog.Builder(act, R.style.BPWhite_Dialog)
            .setTitle(title)
            .setView(layout)
            .setCancelable(true)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  String t = txt.getText().toString();
                  if (t.equalsIgnoreCase("") || !NumHelper.checkIfNumber(t))
                  {
                     cnt.dialogFinishedCallback(DialogId.EditBalance, false, res.getString(R.string.toast_no_amount));
                     return;
                  }

                  double newBalance = NumHelper.strToDouble(t);
                  // Recomputed at click time: an old balance of 1000 and an input of 750 give a
                  // delta of -250, which is stored as a -250 payment.
                  double oldBalance = BalanceCounter.accountBalance(accs[spin.getSelectedItemPosition()], balanceDateInt, null);
                  double balanceDelta = newBalance - oldBalance;

                  // A zero delta writes nothing and sends no callback at all.
                  if (balanceDelta != 0)
                  {
                     Payment payment = new Payment();
                     payment.amount = balanceDelta;
                     payment.accountid = accs[spin.getSelectedItemPosition()].id;
                     payment.currency = accs[spin.getSelectedItemPosition()].currency;
                     payment.startdate = balanceDateInt;
                     // The weekday comes from the balance date, not from today.
                     payment.weekday = cBal.get(Calendar.DAY_OF_WEEK);
                     // Equal start and end dates with period 0 make the payment a single
                     // occurrence.
                     payment.enddate = payment.startdate;
                     payment.period = 0;
                     payment.name = res.getString(R.string.edit_balancecorrection);

                     DBA dba = new DBA(BpApp.getContext());
                     dba.open();
                     dba.insertPayment(payment, false, false);
                     dba.close();

                     cnt.dialogFinishedCallback(DialogId.EditBalance, true, null);
                  }
               }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id)
               {
                  cnt.dialogFinishedCallback(DialogId.EditBalance, false, null);
               }
            })
            .create();

      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      dialog.show();
   }
}
