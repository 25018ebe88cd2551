/*
 * Shows a yes/no dialog asking whether to add an account and passes the answer to the owning
 * context through dialogFinishedCallback with DialogId.NewAccountPrompt: true for yes, false for
 * no. Dismissing the dialog without pressing a button calls neither handler, so no callback is
 * sent.
 */
package ru.alrolor.bp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ru.alrolor.bp.R;

public class DialogNewAccountPrompt {
    private Activity act;
    private IDialogContext cnt;

    /**
     * The context must be an Activity, since it is cast here to build the dialog.
     */
    public DialogNewAccountPrompt(IDialogContext cnt) {
        this.act = (Activity) cnt;
        this.cnt = cnt;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.BPWhite_Dialog);
        builder.setTitle(R.string.lbl_addaccount);
        builder.setMessage(R.string.lbl_addaccountprompt);

        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                cnt.dialogFinishedCallback(DialogId.NewAccountPrompt, true, null);
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                cnt.dialogFinishedCallback(DialogId.NewAccountPrompt, false, null);
            }
        });

        builder.show();
    }
}
