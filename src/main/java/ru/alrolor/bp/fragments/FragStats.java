/*
 * Shows statistics for a date range picked with two buttons, each of which opens a date picker.
 * The range is held in cStart and cEnd and mirrored into mindate, maxdate and weekday. LoadingTask
 * passes those three values and the single flag to StatsRecAdapter.load on a background thread,
 * then calls notifyDataSetChanged on the UI thread. A load starts on every onResume, on reload()
 * once the view exists, on each checkbox change and on each date picked. onCreateView must run
 * first, because it creates the calendars, buttons and adapter that every load path uses.
 */
package ru.alrolor.bp.fragments;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.listadapters.StatsRecAdapter;

public class FragStats extends Fragment implements IReloadableFragment {
	
	protected View vRoot = null;	
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	protected StatsRecAdapter adapter;
	
	/**
	 * Kept from onCreateView so the date listeners can build the button labels later.
	 */
	protected Resources res;
	
	public static FragStats newInstance(){
		FragStats frag = new FragStats();
		return frag;
	}	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		res = getResources();
		
		vRoot = inflater.inflate(R.layout.frag_stats, container, false);
		btnStart = (Button)vRoot.findViewById(R.id.stats_btn_start);
		btnEnd = (Button)vRoot.findViewById(R.id.stats_btn_end);
		
		// The end date defaults to the last day of the current month: set day 1, move forward a
		// month, step back a day; from 15 March this gives 1 March, then 1 April, then 31 March.
		cEnd = Calendar.getInstance();
		TimeCounter.resetCalendarToDayStart(cEnd);
		cEnd.set(Calendar.DAY_OF_MONTH, 1);
		cEnd.add(Calendar.MONTH, 1);
		cEnd.add(Calendar.DAY_OF_MONTH, -1);
		cStart = Calendar.getInstance();		
		// The start date comes from the stored StartDate setting, an int date that TimeCounter
		// converts into the calendar.
		TimeCounter.intToCalendar(cStart, BpApp.getSettings().StartDate);
		
		btnStart.setText(res.getString(R.string.lbl_from) + " " + df.format(cStart.getTime()));
		btnEnd.setText(res.getString(R.string.lbl_to) + " " + df.format(cEnd.getTime()));
		// The loader reads these derived values rather than the calendars, so every place that
		// changes cStart or cEnd recomputes all three.
		mindate = TimeCounter.calendarToInt(cStart);
		maxdate = TimeCounter.calendarToInt(cEnd);
		weekday = cStart.get(Calendar.DAY_OF_WEEK);
		
		btnStart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
				// The picker opens on the current start date and reports the choice to
				// mStartDateSetListener.
				new DatePickerDialog(getActivity(), BpApp.themeForDatepicker(), mStartDateSetListener, 
                        cStart.get(Calendar.YEAR),
                        cStart.get(Calendar.MONTH),
                        cStart.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		btnEnd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
				new DatePickerDialog(getActivity(), BpApp.themeForDatepicker(), mEndDateSetListener,
                        cEnd.get(Calendar.YEAR),
                        cEnd.get(Calendar.MONTH),
                        cEnd.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		((CheckBox)vRoot.findViewById(R.id.stats_chk_exclude_single)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A ticked box sets single to false and an unticked one sets it true, and the list
				// reloads at once.
				single = !isChecked;
				new LoadingTask().execute(FragStats.this);
			} 
		});
		
		// init recycler
        layoutManager = new LinearLayoutManager(getActivity());    
		adapter = new StatsRecAdapter();
        
		recyclerView = (RecyclerView) vRoot.findViewById(R.id.frag_stats_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
		
		return vRoot;
	}
	
	@Override
	public void onResume(){
		super.onResume();		
		
		// onCreateView has already run by the time onResume is called, so the adapter and range
		// are in place, and the data is reloaded each time the fragment resumes.
		new LoadingTask().execute(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void reload() {
		// recyclerView is assigned only in onCreateView, so a reload requested before the view
		// exists, for example by the pager's reloadTabs, does nothing.
		if (recyclerView != null){
			new LoadingTask().execute(this);
		}
	}
	
	
	
	/**
	 * Each trigger starts a new task. The Fragment argument is not read, and the task works on the
	 * outer fragment's adapter and fields.
	 */
	private class LoadingTask extends AsyncTask<Fragment, Void, Boolean>{
		
		@Override
        protected void onPreExecute(){
        }
		
		@Override
        protected Boolean doInBackground(Fragment... frag) {
			// The fields are read when the background work runs, not when execute is called.
			adapter.load(mindate, maxdate, weekday, single);
			return true;
        }
		
		@Override
        protected void onPostExecute(Boolean res) {
			adapter.notifyDataSetChanged();
        }
		
	}

	// UI	
    private Button btnStart, btnEnd;
	/**
	 * A date format in the device's default style, used for both button labels.
	 */
	private DateFormat df = DateFormat.getDateInstance();
	
	private Calendar cStart, cEnd;
	private int mindate = 0, maxdate = 0;
	private int weekday = 0;
	private boolean single = true;
	
	private DatePickerDialog.OnDateSetListener mStartDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
				// Hour, minute and second are set to zero, and all three derived values are
				// recomputed even though only the start changed.
				cStart.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				btnStart.setText(res.getString(R.string.lbl_from) + " " + df.format(cStart.getTime()));
				mindate = TimeCounter.calendarToInt(cStart);
				maxdate = TimeCounter.calendarToInt(cEnd);
				weekday = cStart.get(Calendar.DAY_OF_WEEK);
				
				new LoadingTask().execute(FragStats.this);
			}
		};
		
	private DatePickerDialog.OnDateSetListener mEndDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
				cEnd.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				btnEnd.setText(res.getString(R.string.lbl_to) + " " + df.format(cEnd.getTime()));
				mindate = TimeCounter.calendarToInt(cStart);
				maxdate = TimeCounter.calendarToInt(cEnd);				
				// The weekday always comes from the start date, even when only the end changes.
				weekday = cStart.get(Calendar.DAY_OF_WEEK);
				
				new LoadingTask().execute(FragStats.this);
			}
		};

}
