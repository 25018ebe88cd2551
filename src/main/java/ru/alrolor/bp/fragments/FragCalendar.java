/*
 * Shows one month of the calendar pager as a seven-column grid. The pager position and a last-page
 * flag come from the arguments. The last page uses its own layout and shows a purchase overlay,
 * whose button asks the Main activity to start a purchase. Each onResume runs a LoadingTask that
 * hides the grid, has the adapter load days from the first of the month up to the position's
 * calendar value on a background thread, then shows the grid and refreshes it.
 */
package ru.alrolor.bp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.activities.Main;
import ru.alrolor.bp.listadapters.CalendarRecAdapter;

/**
 * Отображает календарик на экране
 */
public class FragCalendar extends Fragment {

    private CalendarRecAdapter calAdapter;
    private RecyclerView calRecyclerView;

    protected View vRoot = null;
    private int position;

    public static FragCalendar newInstance(int position, boolean last) {
        FragCalendar f = new FragCalendar();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putBoolean("last", last);
        b.putBoolean("iscalendar", true);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // The current month is the fallback pager position when no argument was given.
        position = getArguments().getInt("position", CalendarPagerAdapter.INITIAL_ITEM);
        boolean last = getArguments().getBoolean("last", false);

        vRoot = inflater.inflate(last ? R.layout.frag_calendar_last : R.layout.frag_calendar, container,false);

        // Seven columns, one per day of the week.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 7);
        calRecyclerView = (RecyclerView) vRoot.findViewById(R.id.calendar_recycler_view);
        calRecyclerView.setHasFixedSize(true);
        calRecyclerView.setLayoutManager(layoutManager);
        // The host activity must be Main; both the adapter and the purchase button cast to it.
        calAdapter = new CalendarRecAdapter((Main)getActivity());
        calRecyclerView.setAdapter(calAdapter);

        if (last) {
            vRoot.findViewById(R.id.calendar_purchase_overlay).setVisibility(View.VISIBLE);
            vRoot.findViewById(R.id.calendar_btn_purchase).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Main)getActivity()).startPurchase();
                }
            });
        }

        return vRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task on every resume, so the grid picks up changes made while the fragment was
        // paused.
        new LoadingTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected class LoadingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Hidden while the adapter's data is replaced off the UI thread.
            calRecyclerView.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Two separate calls give two independent calendars, so moving calendarBegin to the
            // start of the month does not shift calendarEnd.
            Calendar calendarEnd = CalendarPagerAdapter.positionToCalendar(position);
            Calendar calendarBegin = CalendarPagerAdapter.positionToCalendar(position);
            TimeCounter.resetCalendarToDayStart(calendarBegin);
            calendarBegin.set(Calendar.DAY_OF_MONTH, 1);
            calAdapter.load(calendarBegin, calendarEnd, BpApp.todayDate, BpApp.getSettings().getCurrency());

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            calRecyclerView.setVisibility(View.VISIBLE);
            // Runs on the UI thread after load has finished, so the RecyclerView rebinds only once
            // the new data is in place.
            calAdapter.notifyDataSetChanged();
        }
    }
}
