/*
 * Creates or edits an account through a dialog with a name field and a currency spinner, writes
 * the result to the database, and reports under EditAccount through dialogFinishedCallback. A null
 * account preselects USD and is replaced by a new Account. On OK, an account whose id is -1 gets
 * the next index and a creation time, is inserted, and its id is registered in settings. Any other
 * account is updated, and its currency is copied onto each of its payments. An empty name or
 * Cancel reports false with null.
 */
package ru.alrolor.bp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.SpinnerModel;

public class DialogEditAccount
{
   private IDialogContext cnt;
   private Activity act;
   private Account account;

   /**
    * The context is cast to Activity, so it must be one; it is used to inflate and show the
    * dialog.
    */
   public DialogEditAccount(IDialogContext _cnt, Account _account)
   {
      act = (Activity)_cnt;
      cnt = _cnt;
      account = _account;
   }

   public void show()
   {
      LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.dlg_account, (ViewGroup)act.findViewById(R.id.dlg_account_root));
      final EditText txt = (EditText)layout.findViewById(R.id.dlg_account_name);
      final Spinner spin = (Spinner)layout.findViewById(R.id.dlg_account_currency);
      final TextView hint = (TextView)layout.findViewById(R.id.dlg_account_hint);

      ArrayList<SpinnerModel> lst = SpinnerModel.loadAllCurrencies(act.getResources(), null, true);

      ArrayAdapter<SpinnerModel> dataAdapter = new ArrayAdapter<SpinnerModel>(act, android.R.layout.simple_spinner_item, lst);
      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spin.setAdapter(dataAdapter);
      // Selects the first currency whose value matches, ignoring case; if none matches, the
      // spinner keeps its first item.
      for (int i = 0; i < lst.size(); i++)
      {
         if (lst.get(i).getValue().equalsIgnoreCase(account == null ? "USD" : account.currency))
         {
            spin.setSelection(i);
            break;
         }
      }

      if (account == null)
      {
         txt.setText("");
         hint.setVisibility(View.GONE);
         // The dialog now holds this new object, and the OK handler fills it in.
         account = new Account();
      }
      else
      {
         txt.setText(account.name);
         hint.setVisibility(View.VISIBLE);
      }

      new AlertDialog.Builder(act, R.style.BPWhite_Dialog)
            .setTitle(R.string.lbl_addaccount)
            .setView(layout)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  // The emptiness check runs on the untrimmed text; trimming happens only when the
                  // name is stored.
                  if (txt.getText().toString().equalsIgnoreCase(""))
                  {
                     cnt.dialogFinishedCallback(DialogId.EditAccount, false, null);
                     return;
                  }

                  account.name = txt.getText().toString().trim();
                  account.currency = ((SpinnerModel)spin.getSelectedItem()).getValue();

                  DBA dba = new DBA(BpApp.getContext());
                  dba.open();

                  if (account.id == -1)
                  {
                     Account[] accounts = dba.getAllAccounts(false);
                     // The new index follows the last account in the returned array: a last index
                     // of 4 gives 5, and an empty array gives 0.
                     account.index = accounts.length == 0 ? 0 : accounts[accounts.length - 1].index + 1;
                     account.created = System.currentTimeMillis();
                     dba.insertAccount(account, false, false);
                     // Registers whatever id the insert left on the account.
                     BpApp.getSettings().addAccount(account.id);
                  }
                  else
                  {
                     dba.updateAccount(account, false);
                     Payment[] payments = dba.getPaymentsForAccount(account.id);
                     // Every payment of the account takes the new currency label, and amounts stay
                     // as they were.
                     for (int i = 0; i < payments.length; i++)
                     {
                        payments[i].currency = account.currency;
                        dba.updatePayment(payments[i], true);
                     }
                  }

                  // The database is closed before the callback, so the receiver reads committed
                  // data.
                  dba.close();
                  cnt.dialogFinishedCallback(DialogId.EditAccount, true, account);
               }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id)
               {
                  cnt.dialogFinishedCallback(DialogId.EditAccount, false, null);
               }
            })
            .show();
   }
}
