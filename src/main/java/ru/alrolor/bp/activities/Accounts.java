/*
 * Lists accounts in a RecyclerView and reloads them through LoadingTask on each unlocked resume
 * and after an account dialog saves. LoadingTask fills the adapter off the main thread and
 * attaches it when done. When InitPro is not set, onCreate starts the billing helper and queries
 * inventory to sync the pro flag in settings. The same helper runs the purchase flow when a user
 * without pro tries to add a third account. onAccountClick offers edit or delete. Delete removes
 * the account's payments, then the account, then its entry in settings.
 */
package ru.alrolor.bp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.fragments.DialogEditAccount;
import ru.alrolor.bp.fragments.DialogId;
import ru.alrolor.bp.fragments.IDialogContext;
import ru.alrolor.bp.listadapters.AccountsRecAdapter;
import ru.alrolor.bp.util.IabHelper;
import ru.alrolor.bp.util.IabResult;
import ru.alrolor.bp.util.Inventory;
import ru.alrolor.bp.util.Purchase;

public class Accounts extends LockAwareActivity implements IDialogContext {

	private RecyclerView recyclerView;
	private AccountsRecAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		adapter = new AccountsRecAdapter(this);

		recyclerView = (RecyclerView)findViewById(R.id.accounts_recycler_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);

		// Billing is only set up when InitPro is false, so in the other case iab stays null.
		if (!BpApp.getSettings().InitPro)
		{
			String key = BpApp.appId;
			iab = new IabHelper(this, key);
			iab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// A failed setup returns quietly and leaves the stored pro flag as it was.
					if (!result.isSuccess())
						return;

					IabHelper.QueryInventoryFinishedListener pmListener = new IabHelper.QueryInventoryFinishedListener() {
							   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
								   // A failed query leaves settings untouched. A successful one
								   // sets pro to whether proContentId is owned, so a purchase no
								   // longer present turns pro off.
								   if (!result.isFailure()) {
									   if (inventory.hasPurchase(BpApp.proContentId))
										   BpApp.getSettings().setPro(true);
									   else
										   BpApp.getSettings().setPro(false);
								   }
							   }
						   };

					// The pro product id is passed as an extra SKU, with the first argument true,
					// so the query also asks for details of that product.
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(BpApp.proContentId);
					iab.queryInventoryAsync(true, additionalSkuList, pmListener);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (lockIfNeeded())
			return;

		// Reloading on each resume picks up account changes made on other screens.
		new LoadingTask().execute(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.accounts_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.accounts_menu_add)
		{
			if (!BpApp.pro())
			{
				DBA da = new DBA(BpApp.getContext());
				da.open();
				Account[] accounts = da.getAllAccounts();
				da.close();

				// More than one existing account blocks the add. With 1 account the add goes on
				// and makes 2. With 2 the purchase dialog appears instead.
				if (accounts.length > 1)
				{
					new AlertDialog.Builder(this, R.style.BPWhite_Dialog)
					.setTitle(R.string.app_name_pro)
					.setMessage(R.string.pro_dialog2)
					.setPositiveButton(R.string.btn_purchase, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
								public void onIabPurchaseFinished(IabResult result, Purchase purchase)
								{
									if (result.isFailure())
									{
										Toast.makeText(Accounts.this, R.string.toast_purchase_error, Toast.LENGTH_SHORT).show();
										return;
									}

									// Pro is only switched on when the purchased SKU is the pro
									// product.
									if (purchase.getSku().equals(BpApp.proContentId))
									{
										Toast.makeText(Accounts.this, R.string.toast_purchase_success, Toast.LENGTH_LONG).show();
										BpApp.getSettings().setPro(true);
									}
								}
							};

							// The request code 10001 comes back through onActivityResult, where
							// the helper matches it to this listener.
							iab.launchPurchaseFlow(Accounts.this, BpApp.proContentId, 10001, purchaseListener, BpApp.devPayload);
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					})
					.show();
					return true;
				}
			}

			// A null account tells the dialog to create a new one. The list reloads through
			// dialogFinishedCallback when it saves.
			new DialogEditAccount(this, null).show();
			return true;
		}
		else
		{
			// Any other item, such as the up arrow, closes the screen and returns false.
			finish();
		}

		return false;
	}

	protected IabHelper iab;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Errors from dispose are swallowed so that destroy always finishes, and the field is
		// cleared afterwards.
		try
		{
			if (iab != null)
				iab.dispose();
		}
		catch (Exception e)
		{}
		iab = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The billing helper gets the result first so that a purchase listener can fire for its
	    // request code. super is called in both branches.
	    if (!iab.handleActivityResult(requestCode, resultCode, data))
	    	super.onActivityResult(requestCode, resultCode, data);
	    else
	        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void dialogFinishedCallback(DialogId dialogId, boolean save, Object input) {
		// Only a saved account dialog triggers a reload. A cancel, or a different dialog, changes
		// nothing.
		if (dialogId == DialogId.EditAccount && save)
		{
			new LoadingTask().execute(this);
		}
	}

	/**
	 * doInBackground only fills the adapter's data. The adapter is attached, and the list shown,
	 * in onPostExecute on the main thread.
	 */
	private class LoadingTask extends AsyncTask<Activity, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Activity... p) {
			adapter.load();
    		return true;
		}

		@Override
        protected void onPreExecute()
        {
			// The list is hidden while the adapter's data is being replaced in the background.
			recyclerView.setVisibility(View.GONE);
        }

		@Override
        protected void onPostExecute(Boolean result)
        {
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
	}

	public void onAccountClick(final Account acc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BPWhite_Dialog);
		final Resources res = getResources();

		CharSequence[] items;
		// the last remaining account cannot be deleted
		boolean showDelete = !(adapter != null && adapter.dataset != null && adapter.dataset.size() == 1);
		// The option index matters: 0 is edit and 1 is delete. If the adapter or its dataset is
		// still null, delete is offered.
		if (showDelete)
			items = new CharSequence[] { res.getString(R.string.btn_edit), res.getString(R.string.btn_delete) };
		else
			items = new CharSequence[] { res.getString(R.string.btn_edit) };

		builder
		.setTitle(acc.name)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0)
				{
					new DialogEditAccount(Accounts.this, acc).show();
				}
				else if (item == 1)
				{
					final DBA da = new DBA(BpApp.getContext());
					da.open();
					// Payments are read before the prompt so the message can depend on them. The
					// same array is deleted on confirm, with the DBA reopened.
					final Payment[] payments = da.getPaymentsForAccount(acc.id);
					da.close();


					// The string is chosen by whether the account has payments. Its placeholder
					// gets the name and currency, for example "Cash (USD)".
					String m = String.format(res.getString(payments.length == 0 ? R.string.lbl_deleteacc : R.string.lbl_deleteaccnotempty), acc.name + " (" + acc.currency + ")");
					new AlertDialog.Builder(Accounts.this, R.style.BPWhite_Dialog)
					.setTitle(R.string.btn_delete)
					.setMessage(m)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							da.open();
							// Payments are deleted before their account.
							for (int i=0;i<payments.length;i++)
								da.deletePaymentWithParts(payments[i], false);
							da.deleteAccount(acc, false);
							da.close();
							// The account id is also removed from settings so nothing there refers
							// to the deleted row.
							BpApp.getSettings().removeAccount(acc.id);
							new LoadingTask().execute(Accounts.this);
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					})
					.show();
				}
			}
		})
		.show();
	}
}
