/*
 * Changes the amount of a single occurrence of a payment, or of all occurrences from a date
 * onward, through a dialog. show prefills the name and the absolute amount for that date, using
 * the date's Part amount for periodic payments. OK validates the text, calls editOne or editFrom,
 * and then reports EditAmount through the callback. editOne keeps the payment's sign and writes
 * either the payment itself or a Part for that date. editFrom splits a series: the old payment
 * ends before the date, and the same object is reinserted as a new payment with the new amount
 * starting on it.
 */
package ru.alrolor.bp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.NumHelper;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;

public class DialogEditAmount
{
   private IDialogContext cnt;
   private Activity act;
   private Payment payment;
   private int date;
   private boolean editOne;

   /**
    * The context is cast to Activity; date is an int date in TimeCounter's format, and editOne
    * picks single-occurrence mode over from-date mode.
    */
   public DialogEditAmount(IDialogContext _cnt, Payment _payment, int _date, boolean _editOne)
   {
      act = (Activity)_cnt;
      cnt = _cnt;
      payment = _payment;
      date = _date;
      editOne = _editOne;
   }

   public void show()
   {
      // A missing payment or a zero date shows nothing.
      if (payment == null || date == 0)
      {
         return;
      }
      
      final Resources res = act.getResources();
      final DateFormat df = DateFormat.getDateInstance();

      LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.dlg_balance, (ViewGroup)act.findViewById(R.id.dlg_balance_root));
      final EditText txt = (EditText)layout.findViewById(R.id.dlg_balance_txt_amount);
      final Spinner spinner = (Spinner)layout.findViewById(R.id.dlg_balance_account);
      final View accountPad = layout.findViewById(R.id.dlg_balance_account_pad);
      final TextView nameView = (TextView)layout.findViewById(R.id.dlg_balance_txt_name);

      spinner.setVisibility(View.GONE);
      accountPad.setVisibility(View.GONE);
      txt.setHint(R.string.edit_amount);
      nameView.setVisibility(View.VISIBLE);

      Calendar cBal = Calendar.getInstance();
      TimeCounter.intToCalendar(cBal, date);
      String dt = df.format(cBal.getTime());
      final String title = String.format(res.getString(editOne ? R.string.cnt_editone : R.string.cnt_editfrom), dt);
      if (!TextUtils.isEmpty(payment.name))
      {
         nameView.setText(payment.name);
      }
      else
      {
         // Category ids -1 and -2 are never looked up; without a name or a found category, the
         // name view keeps its layout text.
         if (payment.categoryId != -1 && payment.categoryId != -2)
         {
            Category category = Category.getCategory(payment.categoryId);
            if (category != null)
            {
               nameView.setText(category.name);
            }
         }
      }

      double paymentAmount = payment.amount;
      // For periodic payments, an existing Part for this date overrides the base amount.
      if (payment.period > 0)
      {
         Part p = payment.findPart(date);
         if (p != null)
         {
            paymentAmount = p.amount;
         }
      }

      // The amount is shown unsigned, so -150 displays as 150; the sign is restored on save from
      // payment.amount.
      paymentAmount = paymentAmount > 0 ? paymentAmount : paymentAmount * (-1);
      txt.setText(BpApp.formatCurrencyForEdit(paymentAmount, false));

      final AlertDialog dialog = new AlertDialog.Builder(act, R.style.BPWhite_Dialog)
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
                     // Empty or non-numeric input reports false, passing the toast text instead of
                     // null.
                     cnt.dialogFinishedCallback(DialogId.EditAmount, false, res.getString(R.string.toast_no_amount));
                     return;
                  }

                  double amount = NumHelper.strToDouble(t);
                  if (editOne)
                  {
                     editOne(payment, amount, date);
                  }
                  else
                  {
                     editFrom(payment, amount, date);
                  }

                  cnt.dialogFinishedCallback(DialogId.EditAmount, true, null);
               }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id)
               {
                  cnt.dialogFinishedCallback(DialogId.EditAmount, false, null);
               }
            })
            .create();

      // Makes the soft keyboard open together with the dialog.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      dialog.show();

      // Posted so that the caret moves to the end of the text after the view has been laid out.
      txt.post(new Runnable() {
         @Override
         public void run()
         {
            txt.setSelection(txt.getText().length());
         }
      });
   }

   private void editOne(Payment payment, double amount, int date)
   {
      DBA dba = new DBA(BpApp.getContext());
      dba.open();
      // The sign follows the base amount: with payment.amount at -200 and an input of 150, -150 is
      // stored.
      if (payment.amount < 0)
      {
         amount = amount * (-1);
      }
      // Only period 0 and periods of 2 or more are handled here; any other period leaves the
      // database unchanged.
      if (payment.period == 0)
      {
         payment.amount = amount;
         dba.updatePayment(payment, false);
      }
      else if (payment.period >= 2)
      {
         // An existing Part for the date is overwritten; otherwise a new unpaid Part is added for
         // that date alone.
         Part p = payment.findPart(date);
         if (p != null)
         {
            p.amount = amount;
            dba.updatePart(p, false);
         }
         else
         {
            p = new Part();
            p.paymentId = payment.id;
            p.amount = amount;
            p.date = date;
            p.paid = false;
            dba.insertPart(p, false);
         }
      }
      dba.close();
   }

   private void editFrom(Payment payment, double amount, int date)
   {
      DBA dba = new DBA(BpApp.getContext());
      dba.open();

      if (payment.amount < 0)
         amount = -1.0 * amount;

      // The original end date is saved for the new payment that continues the series.
      int enddate = payment.enddate;

      if (payment.cachedParts != null)
      {
         for (Part p : payment.cachedParts)
         {
            // Only cached Parts on or after the split date are deleted; earlier ones stay with the
            // old payment.
            if (p.date >= date)
               dba.deletePart(p, false);
         }
      }

      // The old series ends at the date moved back one period by addPeriod. If that falls before
      // its start, the split is at the first occurrence, and the old payment is deleted with its
      // parts.
      payment.enddate = TimeCounter.addPeriod(date, payment.period, -1);
      if (payment.enddate < payment.startdate)
      {
         dba.deletePaymentWithParts(payment, false);
      }
      else
      {
         dba.updatePayment(payment, false);
         dba.reloadParts(payment);
      }

      // The caller's object is reused: id -1, an empty sId, zero modified and status 1 are set,
      // then it is inserted starting at the split date with the original end date and no parts,
      // keeping name, period and the other fields.
      payment.id = -1;
      payment.sId = "";
      payment.modified = 0;
      payment.status = 1;
      payment.amount = amount;
      payment.startdate = date;
      payment.enddate = enddate;
      payment.cachedParts = new Part[0];

      dba.insertPayment(payment, false, false);

      dba.close();
   }
}
