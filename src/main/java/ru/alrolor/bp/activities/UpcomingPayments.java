/*
 * Shows upcoming payments in a scrolling list filled one date window at a time by background
 * tasks, and lets the user mark, edit or delete them. reload resets the window fields and calls
 * loadMore, which picks the next window and starts a LoadingTask; pull-to-refresh calls loadLess,
 * which moves minDate back and starts a LoadingPrependTask. Both tasks run loadWrappedPayments off
 * the main thread and pass the result to updateRecyclerView, which appends or prepends it to the
 * adapter's dataset. A result that arrives mid-scroll is parked in adapter.pendingRefresh and
 * applied once scrolling stops. Edits, deletes and filter changes write through DBA and then call
 * reload.
 */
package ru.alrolor.bp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.PaymentWrapper;
import ru.alrolor.bp.fragments.DialogEditAmount;
import ru.alrolor.bp.fragments.DialogId;
import ru.alrolor.bp.fragments.IDialogContext;
import ru.alrolor.bp.listadapters.StickyHeaderDecoration;
import ru.alrolor.bp.listadapters.UpcomingAdapter;

/**
 * dialogFinishedCallback receives results from the dialogs opened here, and only a completed
 * EditAmount dialog triggers a reload.
 */
public class UpcomingPayments
	extends LockAwareActivity
	implements IDialogContext {

	private RecyclerView recyclerView;
	private UpcomingAdapter adapter;
	private StickyHeaderDecoration decor;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Start of the most recently loaded forward window. 0 means nothing is loaded yet, which makes
	 * loadMore start from the first day of the current month.
	 */
	private int date = 0;
	/**
	 * minDate is the start of the earliest loaded window and is moved back by loadLess. maxDate
	 * caps how far loadMore may advance and is set once, to the starting date plus 20000.
	 */
	private int minDate, maxDate;
	private DateFormat df;
	/**
	 * When true, the idle-scroll handler loads the next window if no result is waiting in
	 * pendingRefresh.
	 */
	private boolean loadMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upcoming);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Default-locale date format, used only to put the tapped occurrence date into the context
		// menu labels.
		df = DateFormat.getDateInstance();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		adapter = new UpcomingAdapter(this);
		decor = new StickyHeaderDecoration(adapter);

		recyclerView = (RecyclerView)findViewById(R.id.upcoming_recycler_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);
		// Inserted at index 0 so the sticky header decoration comes before any other decoration.
		recyclerView.addItemDecoration(decor, 0);

		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.upcoming_refresh_layout);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				boolean notMoving = newState == RecyclerView.SCROLL_STATE_IDLE;
				if (notMoving) {
					// A pending result is applied only when the list is idle, so the dataset does
					// not change under an active scroll.
					if (adapter.pendingRefresh != null) {
						updateRecyclerView(adapter.pendingRefresh, false);
					} else if (loadMore) {
						loadMore();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadLess();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// When lockIfNeeded returns true, loading is skipped. Otherwise every resume rebuilds the
		// list through reload, so changes made in EditPayment appear on return.
		if(lockIfNeeded())
			return;
		reload();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filter_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_filter:
				showFilterDialog();
				break;
			default:
		}
		// Every item is reported as handled, including unknown ids.
		return true;
	}

	/**
	 * The menu depends on whether the payment repeats: period > 0 gives five series actions tied
	 * to the tapped date, otherwise two plain actions. The index 'which' picks the branch, so the
	 * string order must match the if-chain.
	 */
	public void onPaymentClick(final PaymentWrapper pw) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BPWhite_Dialog);
		Calendar calendar = Calendar.getInstance();
		// pw.date is an int date and is turned into a Calendar only to format it for the labels.
		TimeCounter.intToCalendar(calendar, pw.date);
		String dt = df.format(calendar.getTime());
		Resources res = getResources();

		if ( pw.payment.period > 0 ) {
			builder.setTitle(pw.payment.name)
				.setItems(new CharSequence[] {
							res.getString(R.string.cnt_editseries),
							String.format(res.getString(R.string.cnt_editone), dt),
							String.format(res.getString(R.string.cnt_editfrom), dt),
							res.getString(R.string.cnt_deleteseries),
							String.format(res.getString(R.string.cnt_deletefrom), dt)
				          },
				          new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int which) {
						          if ( which == 0 ) {
							          // edit series
							          Intent intent = new Intent();
							          BpApp.setIntentClass(intent, EditPayment.class.getSimpleName());
							          intent.putExtra(BpApp.ns() + ".PaymentId", pw.payment.id);
							          // Passing the occurrence date tells EditPayment which
							          // occurrence was tapped, while the one-off branch below
							          // passes 0.
							          intent.putExtra(BpApp.ns() + ".EditDate", pw.date);
							          startActivity(intent);
						          } else if ( which == 1 ) {
							          // edit one
							          new DialogEditAmount(UpcomingPayments.this, pw.payment, pw.date, true).show();
						          } else if ( which == 2 ) {
							          // edit from this date
							          new DialogEditAmount(UpcomingPayments.this, pw.payment, pw.date, false).show();
						          } else if ( which == 3 ) {
							          // delete all
							          deleteOne(pw.payment);
						          } else {
							          // Index 4, delete from this date onward.
							          deleteFromDate(pw.payment, pw.date);
						          }
					          }
				          }).show();
		} else {
			builder.setTitle(pw.payment.name)
				.setItems(new CharSequence[] {
							res.getString(R.string.cnt_edit),
							res.getString(R.string.cnt_delete)
				          },
				          new DialogInterface.OnClickListener() {
					          public void onClick(DialogInterface dialog, int which) {
						          if ( which == 0 ) {
							          // edit
							          if (pw.payment.categoryId == -2L) {
								          // Payments with categoryId -2 open only the amount
								          // dialog rather than EditPayment.
								          new DialogEditAmount(UpcomingPayments.this, pw.payment, pw.date, true).show();
							          } else {
								          Intent intent = new Intent();
								          BpApp.setIntentClass(intent, EditPayment.class.getSimpleName());
								          intent.putExtra(BpApp.ns() + ".PaymentId", pw.payment.id);
								          intent.putExtra(BpApp.ns() + ".EditDate", 0);
								          startActivity(intent);
							          }
						          } else {
							          // delete
							          deleteOne(pw.payment);
						          }
					          }
				          }).show();
		}
	}

	/**
	 * Deletes the payment and all its parts in one DBA session, then rebuilds the list.
	 */
	private void deleteOne(Payment payment) {
		DBA dba = new DBA(BpApp.getContext());
		dba.open();
		dba.deletePaymentWithParts(payment, false);
		dba.close();
		reload();
	}

	/**
	 * Truncates a repeating series at date: parts dated on or after it are deleted, and enddate
	 * becomes one period before date. If startdate equals date, the new enddate falls before
	 * startdate, so the whole payment is deleted instead of updated.
	 */
	private void deleteFromDate(Payment payment, int date) {
		DBA dba = new DBA(BpApp.getContext());
		dba.open();
		// Only parts already present in cachedParts are examined here.
		for ( Part p : payment.cachedParts ) {
			if ( p.date >= date )
				dba.deletePart(p, false);
		}

		payment.enddate = TimeCounter.addPeriod(date, payment.period, -1);
		if ( payment.enddate >= payment.startdate ) {
			dba.updatePayment(payment, false);
			// Refreshes the payment's cached parts after the deletions and the update.
			dba.reloadParts(payment);
		} else {
			dba.deletePaymentWithParts(payment, false);
		}
		dba.close();
		reload();
	}

	/**
	 * One-off payments (period 0) keep the paid flag on the payment itself. Repeating ones keep it
	 * on the Part for that date, and a Part is built when findPart returns none. No reload
	 * follows, so the list keeps its current rows.
	 */
	public void onPaid(Payment payment, int date, boolean check) {
		DBA dba = new DBA(BpApp.getContext());
		Part p;

		if ( payment.period == 0 ) {
			payment.isPaid = check;
			dba.open();
			dba.updatePayment(payment, false);
			dba.close();
		} else {
			p = payment.findPart(date);
			if ( p == null ) {
				p = new Part();
				p.paymentId = payment.id;
				p.amount = payment.amount;
				p.date = date;
			}
			p.paid = check;

			dba.open();
			// A new Part is inserted and the parts are reloaded, so a later findPart for this date
			// returns it and it is updated rather than inserted again.
			if ( p.isNew ) {
				dba.insertPart(p, false);
				dba.reloadParts(payment);
			} else {
				dba.updatePart(p, false);
			}
			dba.close();
		}
		showPaidToast(check);
	}

	/**
	 * Each toast appears only while its settings flag is unset, and the flag is set on the first
	 * display.
	 */
	private void showPaidToast(boolean check) {
		if ( check ) {
			if ( !BpApp.getSettings().PaidShown ) {
				Toast.makeText(this, R.string.toast_paid, Toast.LENGTH_LONG).show();
				BpApp.getSettings().setPaidShown(true);
			}
		} else if ( ! BpApp.getSettings().NotPaidShown ) {
			Toast.makeText(this, R.string.toast_notpaid, Toast.LENGTH_LONG).show();
			BpApp.getSettings().setNotPaidShown(true);
		}
	}

	/**
	 * Zeroing date makes the next loadMore restart at day 1 of the current month. The header cache
	 * is cleared because the old rows are gone.
	 */
	private void reload() {
		maxDate = minDate = date = 0;
		decor.clearHeaderCache();
		if ( adapter.dataset != null ) {
			adapter.dataset.clear();
			adapter.notifyDataSetChanged();
		}
		loadMore();
	}

	/**
	 * On the first call the window starts at day 1 of the current month. Later calls advance date
	 * with addPeriod(date, 4, 1) and return without loading once that passes maxDate. The window
	 * runs to the last day of its start month, and the task also gets the start day's weekday and
	 * the month's length.
	 */
	public void loadMore() {
		Calendar calendar = Calendar.getInstance();
		int maxDay, firstDay;

		if ( date == 0 ) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			date = minDate = TimeCounter.calendarToInt(calendar);
			maxDate = date + 20000;
		} else {
			int newDate = TimeCounter.addPeriod(date, 4, 1);
			if (newDate > maxDate)
				return;

			date = newDate;
			TimeCounter.intToCalendar(calendar, date);
		}

		// Read before the day moves to the month's end, so firstDay is the weekday of the window's
		// first date.
		maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		firstDay = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.set(Calendar.DAY_OF_MONTH, maxDay);
		int maxdt = TimeCounter.calendarToInt(calendar);

		LoadingTask loadingTask = new LoadingTask();
		loadingTask.execute(date, maxdt, firstDay, maxDay);
	}

	/**
	 * Each pull moves minDate back with addPeriod(minDate, 4, -1) and loads from the new minDate
	 * to the end of its month.
	 */
	public void loadLess() {
		Calendar calendar = Calendar.getInstance();
		minDate = TimeCounter.addPeriod(minDate, 4, -1);
		TimeCounter.intToCalendar(calendar, minDate);
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.set(Calendar.DAY_OF_MONTH, maxDay);
		int maxdt = TimeCounter.calendarToInt(calendar);

		LoadingPrependTask loadingTask = new LoadingPrependTask();
		loadingTask.execute(minDate, maxdt, firstDay, maxDay);
	}

	/**
	 * atStart puts the rows in front for loadLess. Otherwise they are appended and pendingRefresh
	 * is cleared, since this call consumes it. The dataset list is created on first use.
	 */
	private void updateRecyclerView(ArrayList<PaymentWrapper> dataset, boolean atStart) {
		if (adapter.dataset == null) {
			adapter.dataset = new ArrayList<PaymentWrapper>();
		}
		if (atStart) {
			adapter.dataset.addAll(0, dataset);
		} else {
			adapter.dataset.addAll(dataset);
			adapter.pendingRefresh = null;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Four fixed type checkboxes map position by position to the characters of ShowPayments, and
	 * one checkbox is added for each account. OK writes both settings back and reloads; Cancel
	 * changes nothing.
	 */
	private void showFilterDialog() {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.dlg_filter_list, (ViewGroup)findViewById(R.id.dlg_filter_root));
		final LinearLayout container = (LinearLayout)view.findViewById(R.id.dlg_filter_container);
		final CheckBox[] filterChecks = new CheckBox[] {
			(CheckBox)view.findViewById(R.id.dlg_filter_payments),
			                         (CheckBox)view.findViewById(R.id.dlg_filter_income),
			                         (CheckBox)view.findViewById(R.id.dlg_filter_paid),
			(CheckBox)view.findViewById(R.id.dlg_filter_notpaid)
		};

		// Example: ShowPayments "1101" checks payments, income and not-paid, and leaves paid
		// unchecked.
		for (int i = 0; i < filterChecks.length; i++)
			filterChecks[i].setChecked( BpApp.getSettings().ShowPayments.charAt( i ) == '1' );

		final Account[] accounts;
		DBA dba = new DBA( BpApp.getContext() );
		dba.open();
		accounts = dba.getAllAccounts();
		dba.close();

		final long[] mainAccounts = BpApp.getSettings().MainAccounts;
		for ( int i = 0; i < accounts.length; i++ ) {
			AppCompatCheckBox cb = new AppCompatCheckBox(this);
			cb.setText(accounts[i].name + " (" + accounts[i].currency + ")");
			// The account id goes in the tag, and the box starts checked when that id is in
			// MainAccounts.
			cb.setTag(accounts[i].id);
			for (int j = 0; j < mainAccounts.length; j++) {
				if (mainAccounts[j] == accounts[i].id) {
					cb.setChecked(true);
					break;
				}
			}
			// Added at index i so that child j matches accounts[j] when the OK handler reads them
			// back.
			container.addView(cb, i);
		}

		new AlertDialog.Builder( this, R.style.BPWhite_Dialog )
			.setView(view)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				          public void onClick( DialogInterface dialog, int which ) {
					          // Rebuilds the four-character flag string in the same order it was
					          // read.
					          String s = "";
					          for ( int i = 0; i < filterChecks.length; i++ )
						          s += filterChecks[i].isChecked() ? "1" : "0";
					          BpApp.getSettings().setShowPayments(s);
					          ArrayList<Account> list = new ArrayList<>();
					          int cnt = container.getChildCount();
				               for (int j = 0; j < cnt; j++) {
					               if (((CheckBox)container.getChildAt(j)).isChecked())
						               list.add( accounts[j] );
							}
					          long[] m = new long[list.size()];
					          for (int i = 0; i < list.size(); i++ )
						          m[i] = list.get(i).id;
					          BpApp.getSettings().setAccounts( m );
					          reload();
				          }
			          }
			)
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				          public void onClick( DialogInterface dialog, int which ) {

				          }
			          }
			).show();
	}

	@Override
	public void dialogFinishedCallback(DialogId id, boolean executed, Object data) {
		if ( id == DialogId.EditAmount && executed )
			reload();
	}

	/**
	 * Expands the payments in the range into one wrapper per occurrence, checking each payment
	 * with TimeCounter.checkPaymentOnDate for every date from dayFirst to dayLast. A negative
	 * amount counts as an expense and a positive one as income, so a zero amount is always
	 * dropped. It reads only settings and the database, not activity fields, so the tasks can call
	 * it on a background thread.
	 */
	static private ArrayList<PaymentWrapper> loadWrappedPayments(int dayFirst, int dayLast, int firstDay, int daysCount) {
		boolean showExpenses = BpApp.getSettings().ShowPayments.charAt( 0 ) == '1';
		boolean showIncomes = BpApp.getSettings().ShowPayments.charAt( 1 ) == '1';
		boolean showPaid = BpApp.getSettings().ShowPayments.charAt( 2 ) == '1';
		boolean showNotPaid = BpApp.getSettings().ShowPayments.charAt( 3 ) == '1';

		DBA dba = new DBA(BpApp.getContext());
		dba.open();
		Payment[] payments =
			dba.getPaymentsBetween(
				dayFirst,
				dayLast,
				BpApp.getSettings().MainAccounts
			);
		dba.close();

		ArrayList<PaymentWrapper> dataset = new ArrayList<>();
		// day of week of the current date, cycling 1..7
		int d = firstDay;
		double amount;

		// date is stepped as a plain int while d tracks its weekday.
		for ( int date = dayFirst; date <= dayLast; date++ ) {
			for ( Payment payment : payments ) {
				amount = TimeCounter.checkPaymentOnDate( payment, date, d, daysCount, true );
				if(!( (showExpenses && amount < 0) || (showIncomes && amount > 0) ))
					continue;
				boolean paid = payment.isPaid( date );
				if (!( (showPaid && paid) || (showNotPaid && !paid) ))
					continue;

				dataset.add(new PaymentWrapper(payment, date, dayFirst, amount));
			}
			// Example: firstDay 7 gives weekdays 7, 1, 2, … for successive dates.
			d++;

			if ( d > 7 )
				d -= 7;
		}

		return dataset;
	}

	/**
	 * Loads a forward window off the main thread and appends it when done.
	 */
	private class LoadingTask extends AsyncTask<Integer, Void, ArrayList<PaymentWrapper>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<PaymentWrapper> doInBackground(Integer... params) {
			return loadWrappedPayments( params[0], params[1], params[2], params[3] );
		}

		@Override
		protected void onPostExecute(ArrayList<PaymentWrapper> result) {
			// An empty window starts the next one right away, so loading keeps advancing until
			// rows turn up or maxDate is passed.
			if ( result.size() == 0 ) {
				loadMore();
			}
			// While the list scrolls, the result waits in pendingRefresh until the scroll listener
			// sees the idle state.
			if ( recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE ) {
				updateRecyclerView(result, false);
			}
			else {
				adapter.pendingRefresh = result;
			}
		}
	}

	/**
	 * Loads an earlier window, stops the refresh spinner, and prepends the rows at once without
	 * checking scroll state.
	 */
	private class LoadingPrependTask extends AsyncTask<Integer, Void, ArrayList<PaymentWrapper>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<PaymentWrapper> doInBackground(Integer... params) {
			return loadWrappedPayments( params[0], params[1], params[2], params[3] );
		}

		@Override
		protected void onPostExecute(ArrayList<PaymentWrapper> result) {
			swipeRefreshLayout.setRefreshing(false);
			updateRecyclerView(result, true);
		}
	}

}
