/*
 * Lists every account with its balance as of now in a RecyclerView. load() reads the accounts
 * through DBA, computes each balance with BalanceCounter and replaces dataset. load() does not
 * notify the adapter, so the caller has to do that after loading. Each row's holder keeps the
 * Account it last bound, and a tap passes that Account to the Accounts delegate's onAccountClick.
 */
package ru.alrolor.bp.listadapters;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.alrolor.bp.BalanceCounter;
import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.activities.Accounts;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;

@SuppressLint("NewApi")
public class AccountsRecAdapter extends RecyclerView.Adapter<AccountsRecAdapter.ViewHolder> {

	protected Accounts delegate;
	
	public ArrayList<Account> dataset = new ArrayList<Account>();	
	
	public AccountsRecAdapter(Accounts delegate){	
		this.delegate = delegate;
	}
	
	public void load(){
		// The connection stays open through the balance loop because accountBalance receives the
		// same db, and it is closed only afterwards.
		DBA db = new DBA(BpApp.getContext());
		db.open();		
		
		// dataset is replaced with a new list rather than changed in place.
		dataset = Account.toArrayList(db.getAllAccounts());
		for(int i=0; i<dataset.size(); i++){
			// Each balance is computed at the time TimeCounter.nowInt returns and stored in the
			// Account object itself.
			dataset.get(i).balance = BalanceCounter.accountBalance(dataset.get(i), TimeCounter.nowInt(), db);
		}
		
		db.close();
	}
	
	@Override
	public AccountsRecAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_accounts, parent, false);		
		return new ViewHolder(v, this);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The holder keeps the bound Account so that a tap reports the account the row shows now,
		// even after the holder is recycled.
		holder.content = dataset.get(position);
		
		Account content = holder.content;
		
		holder.txtName.setText(content.name);
		holder.txtBalance.setText(BpApp.formatCurrency(content.balance, content.currency, false));
	}
	
	@Override
	public int getItemCount() {
		return dataset.size();
	}
	
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{		
		public View viewRoot;
		private Account content;
		private AccountsRecAdapter adapter;
		
		private TextView txtName;		
		private TextView txtBalance;

		public ViewHolder(View v, AccountsRecAdapter a) {
			super(v);
			
			adapter = a;
			viewRoot = v;
			txtBalance = (TextView)v.findViewById(R.id.accounts_item_balance);
			txtName = (TextView)v.findViewById(R.id.accounts_item_name);
			
			viewRoot.setOnClickListener(this);
        }

		@Override
		public void onClick(View v) {
			// content is null until the first bind, so the delegate receives whatever the holder
			// last bound.
			adapter.delegate.onAccountClick(content);
		}
    }
	
}
