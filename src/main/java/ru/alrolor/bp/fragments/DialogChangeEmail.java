/*
 * Shows a dialog that edits either the web-auth email or the password, reusing one layout and
 * hiding whichever field is not needed. The result goes back through the IDialogContext's
 * dialogFinishedCallback, tagged ChangePassword or ChangeEmail: OK passes true with the entered
 * text, and Cancel passes false with null. Nothing is saved here; the receiver decides what to do
 * with the text.
 */
package ru.alrolor.bp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;

public class DialogChangeEmail
{
   private IDialogContext cnt;
   private Activity act;
   private boolean isPassword;
   private DialogId dialogId;

   public DialogChangeEmail(Activity _act, IDialogContext _cnt, boolean _isPassword)
   {
      act = _act;
      cnt = _cnt;
      isPassword = _isPassword;
      // Chosen once so that both buttons report under the same id.
      dialogId = _isPassword ? DialogId.ChangePassword : DialogId.ChangeEmail;
   }

   public void show()
   {
      LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.dlg_change_email, (ViewGroup)act.findViewById(R.id.dlg_change_email_root));
      final EditText txtEmail = (EditText)layout.findViewById(R.id.dlg_change_email_email);
      final EditText txtPassword = (EditText)layout.findViewById(R.id.dlg_change_email_password);

      if (isPassword)
      {
         txtEmail.setVisibility(View.GONE);
         txtPassword.setVisibility(View.VISIBLE);
      }
      else
      {
         txtEmail.setVisibility(View.VISIBLE);
         txtPassword.setVisibility(View.GONE);
         // Email mode is prefilled with the stored email; password mode starts empty.
         txtEmail.setText(BpApp.getSettings().WebAuthEmail);
      }

      new AlertDialog.Builder(act, R.style.BPWhite_Dialog)
            .setTitle(isPassword ? R.string.settings_change_password : R.string.settings_change_email)
            .setView(layout)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  // Only the visible field is read, and the text is neither trimmed nor validated,
                  // so an empty string can come back with true.
                  String text = isPassword ? txtPassword.getText().toString() : txtEmail.getText().toString();
                  cnt.dialogFinishedCallback(dialogId, true, text);
               }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id)
               {
                  cnt.dialogFinishedCallback(dialogId, false, null);
               }
            })
            .show();
   }
}
