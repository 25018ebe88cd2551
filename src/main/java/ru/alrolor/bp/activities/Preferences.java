/*
 * Shows the settings layout and tracks the pro purchase state through IabHelper. onCreate starts
 * helper setup; once that succeeds, it queries the inventory for BpApp.proContentId and writes the
 * result to the pro flag in settings. showPurchaseDialog offers the purchase and sets the flag on
 * success. onActivityResult hands results to the helper, and onDestroy disposes of it. Settings
 * are reloaded in every onPause, so BpApp rereads them whenever this screen leaves the foreground.
 */
package ru.alrolor.bp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.fragments.DialogId;
import ru.alrolor.bp.fragments.IDialogContext;
import ru.alrolor.bp.util.IabHelper;
import ru.alrolor.bp.util.IabResult;
import ru.alrolor.bp.util.Inventory;
import ru.alrolor.bp.util.Purchase;

public class Preferences extends LockAwareActivity implements IDialogContext {
    protected IabHelper iab;

    @Override
    public void onPause() {
        // The reload runs before super.onPause and on every pause, not only when the screen
        // closes.
        BpApp.reloadSettings();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lockIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        String base64EncodedPublicKey = BpApp.appId;
        iab = new IabHelper(this, base64EncodedPublicKey);
        iab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                // A failed setup skips the query and leaves the pro flag as it was.
                if (result.isSuccess()) {
                    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                            // Only a successful query touches the flag, and it can turn pro off as
                            // well as on when the item is absent from the inventory.
                            if (!result.isFailure()) {
                                if (inventory.hasPurchase(BpApp.proContentId)) {
                                    BpApp.getSettings().setPro(true);
                                } else {
                                    BpApp.getSettings().setPro(false);
                                }
                            }
                        }
                    };

                    List<String> list = new ArrayList<String>();
                    list.add(BpApp.proContentId);
                    // Queries just the one pro item; the listener above runs when the asynchronous
                    // query completes.
                    iab.queryInventoryAsync(true, list, mGotInventoryListener);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from dispose are swallowed so teardown continues, and the field is cleared either
        // way.
        try {
            if (iab != null) {
                iab.dispose();
            }
        } catch (Exception ignored) {
        }
        iab = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, home included, closes the screen.
        finish();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives the helper the first look at the result; super.onActivityResult is called in both
        // branches. iab is assigned in onCreate and cleared only in onDestroy.
        if (!iab.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showPurchaseDialog(int resId) {
        new AlertDialog.Builder(this, R.style.BPWhite_Dialog)
                .setTitle(R.string.app_name_pro)
                .setMessage(resId)
                .setPositiveButton(R.string.btn_purchase, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(final IabResult result, Purchase purchase) {
                                // A failed purchase only shows an error toast. A successful one
                                // sets pro only when the returned SKU equals BpApp.proContentId.
                                if (result.isFailure()) {
                                    Toast.makeText(Preferences.this, R.string.toast_purchase_error, Toast.LENGTH_SHORT).show();
                                } else if (purchase.getSku().equals(BpApp.proContentId)) {
                                    Toast.makeText(Preferences.this, R.string.toast_purchase_success, Toast.LENGTH_LONG).show();
                                    BpApp.getSettings().setPro(true);
                                }
                            }
                        };
                        // Request code 10001 tags this flow so its result, arriving in
                        // onActivityResult, can be matched by the helper.
                        iab.launchPurchaseFlow(Preferences.this, BpApp.proContentId, 10001,
                                purchaseFinishedListener, BpApp.devPayload);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    @Override
    public void dialogFinishedCallback(DialogId dialogId, boolean success, Object obj) {

    }

}
