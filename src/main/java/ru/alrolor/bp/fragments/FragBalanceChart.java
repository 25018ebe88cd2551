/*
 * A fragment that plots month-by-month balances of the main accounts on a line chart, over a
 * window that starts two years before the current month and runs 28 months, or 49 in pro.
 * LoadingTask reads payments and accounts off the UI thread and, for each account, loadEntries and
 * addEntries build a solid past line, a dashed projected line and a "now" dot; when more than one
 * account is selected, a black total line is added as well. onPostExecute then installs the data,
 * x-axis labels and custom legend on the UI thread. Both onCreateView and reload() start a fresh
 * task, and loadEntries writes the dateLabelsCache field that onPostExecute reads.
 */
package ru.alrolor.bp.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BalanceCounter;
import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.util.IndexedAxisFormatter;

public class FragBalanceChart extends Fragment implements IReloadableFragment {
    LineChart chart;
    /**
     * Month labels indexed by x position; written by loadEntries on the background thread and read
     * by onPostExecute.
     */
    String[] dateLabelsCache;
    float initialHighlight;
    String currency;
    int[] colors;
    String sTotal;
    String sLoading;

    public static FragBalanceChart newInstance() {
         FragBalanceChart fragment = new  FragBalanceChart();
        return fragment;
    }

    public FragBalanceChart() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_balance_graph, container, false);

        // Ten series colours; doInBackground wraps its colour index at 10, so this array's length
        // must stay in step with that constant.
        colors = new int[]{
                ContextCompat.getColor(getActivity(), R.color.bp_color_0),
                ContextCompat.getColor(getActivity(), R.color.bp_color_1),
                ContextCompat.getColor(getActivity(), R.color.bp_color_2),
                ContextCompat.getColor(getActivity(), R.color.bp_color_3),
                ContextCompat.getColor(getActivity(), R.color.bp_color_4),
                ContextCompat.getColor(getActivity(), R.color.bp_color_5),
                ContextCompat.getColor(getActivity(), R.color.bp_color_6),
                ContextCompat.getColor(getActivity(), R.color.bp_color_7),
                ContextCompat.getColor(getActivity(), R.color.bp_color_8),
                ContextCompat.getColor(getActivity(), R.color.bp_color_9)
            };

        chart = (LineChart)v.findViewById(R.id.chart);

        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setText("");
        chart.setNoDataText(getResources().getString(R.string.loading));
        chart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDragDecelerationFrictionCoef(0.8f);
        chart.getLegend().setWordWrapEnabled(true);

        BalanceMarkerView mv = new BalanceMarkerView(getActivity(), R.layout.chart_balance_marker_view);
        mv.setOffset(-mv.getMeasuredWidth()/2,
                -mv.getMeasuredHeight());

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setValueFormatter(new LargeValueFormatter());
        XAxis xAxis = chart.getXAxis();
        // A granularity of 1 keeps x-axis labels on whole month indices, which is how
        // IndexedAxisFormatter looks them up in dateLabelsCache.
        xAxis.setGranularity(1f);

        sTotal = getResources().getString(R.string.stats_total);
        sLoading = getResources().getString(R.string.loading);

        // onPreExecute clears the chart and shows the loading text until onPostExecute installs
        // the data.
        new FragBalanceChart.LoadingTask().execute(0);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reload() {
        new FragBalanceChart.LoadingTask().execute(0);
    }

    private class BalanceMarkerView extends MarkerView {
        private TextView txtValue;

        /**
         * Sets up the MarkerView with a custom layout resource.
         *
         * @param context
         * @param layoutResource the layout resource to use for the MarkerView
         */
        public BalanceMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            txtValue = (TextView)findViewById(R.id.tvContent);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // The (int) cast drops the fraction, so a balance of 1234.9 is shown as 1234,
            // formatted in the settings currency.
            txtValue.setText(BpApp.formatCurrency((int)e.getY(), BpApp.getSettings().getCurrency(), false));
            super.refreshContent(e, highlight);
        }
    }

    protected class LoadingTask extends AsyncTask<Integer, Void, LineData> {
        // Each task fills its own legend, so a reload while an older task still runs mixes none.
        ArrayList<LegendEntry> legend = new ArrayList<LegendEntry>();

        @Override
        protected LineData doInBackground(Integer... integers) {
            // With no main accounts selected, no data is built, and onPostExecute shows the "No
            // data" text instead.
            if (BpApp.getSettings().MainAccounts.length==0) return null;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, and the same 0..11 convention is used throughout
            // loadEntries.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            DBA dba = new DBA(BpApp.getContext());
            dba.open();
            // Fetches payments from 0 up to a date two years past the current month, limited to
            // the main accounts.
            Payment[] p = dba.getPaymentsBetween(0, TimeCounter.dateInt(year+2, month, 2),
                    BpApp.getSettings().MainAccounts);
            Account[] a = dba.getAccounts(BpApp.getSettings().MainAccounts);
            dba.close();
            currency = BpApp.getSettings().getCurrency();

            LineData data = new LineData();
            // The total line (acc null, black) is drawn only when more than one account is
            // selected, because with a single account it would duplicate that account's line.
            if (a.length > 1) {
                FragBalanceChart.this.loadEntries(year - 2, month, year, month, day, data, p,
                        currency, null, Color.BLACK, legend);
            }

            int colorIndex = 0;
            for (Account account : a) {
                FragBalanceChart.this.loadEntries(year - 2, month, year, month, day, data, p,
                        currency, account, FragBalanceChart.this.colors[colorIndex], legend);
                // Colours cycle, so an 11th account reuses colors[0].
                colorIndex++;
                if (colorIndex >= 10) colorIndex = 0;
            }

            // Spare invisible dataset
            ArrayList<Entry> entries = new ArrayList<Entry>();
            entries.add(new Entry(18, 0f));
            LineDataSet d_legend = new LineDataSet(entries, "");
            d_legend.setDrawCircles(false);
            d_legend.setDrawValues(false);
            data.addDataSet(d_legend);

            return data;
        }

        protected void onPostExecute(LineData d) {
            // setData(null) leaves the chart empty, so the no-data text set here is what gets
            // shown.
            if (d == null){
                chart.setNoDataText("No data");
            }
            chart.setData(d);
            chart.getXAxis().setValueFormatter(new IndexedAxisFormatter(dateLabelsCache));
            chart.getLegend().setCustom(legend);
            chart.getLegend().setWordWrapEnabled(true);
            chart.notifyDataSetChanged();
            chart.fitScreen();
            // This shows a six-month window. Without pro, the axis is capped at 25.75 and the view
            // starts at 19.75, so exactly 19.75–25.75 is visible: the current month (index 24) and
            // the one after it. With pro, the view starts at 20.5 and shows 20.5–26.5 of the 0–48
            // range.
            chart.setVisibleXRange(6.0f, 6.0f);

            if (!BpApp.pro()){
                chart.getXAxis().setAxisMaximum(25.75f);
                chart.notifyDataSetChanged();
            }

            chart.moveViewToX(BpApp.pro() ? 20.5f : 19.75f);
        }

        @Override
        protected void onPreExecute() {
            chart.setNoDataText(sLoading);
            chart.clear();
        }
    }

    /**
     * Builds three datasets that share the account colour: the solid past line, a dashed projected
     * line with grey values, and a large "now" circle without a value label. Their labels are not
     * shown, because the legend is replaced with a custom one.
     */
    private void addEntries(LineData d, ArrayList<Entry> entries_regular, ArrayList<Entry> entries_planned, ArrayList<Entry> entry_now, int color){
        LineDataSet d_reg = new LineDataSet(entries_regular, "Balance");
        LineDataSet d_planned = new LineDataSet(entries_planned, "Projected");
        LineDataSet d_now = new LineDataSet(entry_now, "Now");

        d_reg.setColor(color);
        d_planned.setColor(color);
        d_reg.setCircleColor(color);
        d_planned.setCircleColor(color);
        d_now.setCircleColor(color);

        d_reg.setValueTextColor(Color.BLACK);
        d_planned.setValueTextColor(Color.GRAY);
        d_now.setDrawValues(false);

        d_reg.setCircleRadius(4.0f);
        d_planned.setCircleRadius(4.0f);
        d_planned.enableDashedLine(10.0f, 4.0f, 0.0f);
        d_now.setCircleRadius(8.0f);
        d_reg.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        d_planned.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        d_reg.setCubicIntensity(0.1f);
        d_planned.setCubicIntensity(0.1f);

        // The past and projected lines are added only as a pair when both have points; the now
        // dataset is added regardless.
        if (d_reg.getEntryCount()>0 && d_planned.getEntryCount()>0) {
            d.addDataSet(d_reg);
            d.addDataSet(d_planned);
        }
        d.addDataSet(d_now);
    }

    /**
     * Walks xCount months from the start month. For each month it records the balance on the 1st,
     * into the regular list before the current month and into the planned list from then on. In
     * the current month it adds the now point at x = month index + day/30, clamped to 0.1–0.9. For
     * example, day 15 gives 24 + 0.5 = 24.5, day 31 gives 24.9, and day 1 gives 24.1.
     */
    private void loadEntries(int start_year, int start_month, int now_year, int now_month, int now_day,
                             LineData d, Payment[] dated_payments,
                             String currency, Account acc, int color, ArrayList<LegendEntry> legend) {
        ArrayList<Entry> entries_regular = new ArrayList<Entry>();
        ArrayList<Entry> entries_planned = new ArrayList<Entry>();
        ArrayList<Entry> entry_now = new ArrayList<Entry>();

        // This is the start date of the first matching payment in array order, or 0 if none
        // matches; 0 disables the first-payment point below.
        int first_date = findFirstDateForAccount(dated_payments, acc);
        int first_year = first_date == 0 ? 0 : TimeCounter.dateYear(first_date);
        int first_month = first_date == 0 ? 0 : TimeCounter.dateMonth(first_date);
        int first_day = first_date == 0 ? 0 : TimeCounter.dateDay(first_date);
        // Stays false until the month of the first payment has been processed; until then, zero
        // balances produce no point.
        boolean is_first_regular = false;
        // Becomes false at the current month, after which monthly points go to the projected line.
        boolean is_all_regular = true;

        double counted;

        float xIndex = 0;
        int year = start_year;
        int month = start_month;

        // X axis length in months
        int xCount = BpApp.pro() ? 49 : 28;

        String[] dateLabelsCache = new String[xCount];

        while (xIndex<xCount) {
            // January (month 0) is labelled with the year number and other months with the first
            // three letters of their name, for example "2023", "Feb", "Mar".
            dateLabelsCache[(int) xIndex] = month==0 ? Integer.toString(year) : Converter.monthName(month).substring(0,3);

            int date = TimeCounter.dateInt(year, month, 1);

            if (acc == null) {
                counted = BalanceCounter.countPaymentsForDate(dated_payments, date, currency, true);
            } else {
                counted = BalanceCounter.countPaymentsForDate(dated_payments, date, currency, acc.id, true);
            }
            if (!(counted==0 && !is_first_regular)) { // Skip zero balances before the first payment
                Entry e = new Entry(xIndex, (float) counted);
                if (is_all_regular) {
                    entries_regular.add(e);
                } else {
                    entries_planned.add(e);
                }
            }

            if (year == now_year && month == now_month){
                // Now point
                int now_int = TimeCounter.nowInt();
                if (acc == null) {
                    counted = BalanceCounter.countPaymentsForDate(dated_payments, now_int, currency, true);
                } else {
                    counted = BalanceCounter.countPaymentsForDate(dated_payments, now_int, currency, acc.id, true);
                }

                float now_x_index_for_regular = now_day/30f;
                now_x_index_for_regular = now_x_index_for_regular>0.9f ? 0.9f : now_x_index_for_regular;
                now_x_index_for_regular = now_x_index_for_regular<0.1f ? 0.1f : now_x_index_for_regular;
                float now_x_index = now_x_index_for_regular + xIndex;

                Entry regular_entry = new Entry(now_x_index, ((float) counted));
                Entry planned_entry = new Entry(now_x_index, ((float) counted));
                Entry now_entry = new Entry(now_x_index, ((float) counted));

                // The same now value goes into all three lists, so the solid and dashed lines meet
                // at the now dot.
                entries_regular.add(regular_entry);
                entry_now.add(now_entry);
                entries_planned.add(planned_entry);

                is_all_regular = false;

                initialHighlight = now_x_index;
            }

            // Adds a point on the day of the first payment, positioned with the same clamping as
            // the now point. One earlier this month than today goes before the now point.
            if (first_date !=0 && year == first_year && month == first_month) {
                if (acc == null) {
                    counted = BalanceCounter.countPaymentsForDate(dated_payments, first_date, currency, true);
                } else {
                    counted = BalanceCounter.countPaymentsForDate(dated_payments, first_date, currency, acc.id, true);
                }

                float xIndex_first = first_day / 30f;
                xIndex_first = xIndex_first>0.9f ? 0.9f : xIndex_first;
                xIndex_first = xIndex_first<0.1f ? 0.1f : xIndex_first;
                Entry e_first = new Entry(xIndex_first+xIndex, ((float) counted));
                if (is_all_regular) {
                    entries_regular.add(e_first);
                } else if (first_date < TimeCounter.nowInt()) {
                    // At this point the last regular entry is the now point, and inserting before
                    // it keeps the list ordered by x, which the chart library expects.
                    entries_regular.add(entries_regular.size() - 1, e_first);
                } else {
                    entries_planned.add(e_first);
                }
                is_first_regular = true;
            }

            xIndex++;

            month++;
            // Month 11 rolls over to month 0 of the next year.
            if (month == 12){
                month = 0;
                year++;
            }
        }
        addEntries(d, entries_regular, entries_planned, entry_now, color);

        // Every call in a task uses the same start month and length, so whichever call writes last
        // leaves identical labels.
        this.dateLabelsCache = dateLabelsCache;
        LegendEntry le = new LegendEntry();
        // Legend entries are added in the same order loadEntries is called, so the total comes
        // first, then the accounts; the total's label takes the form "Total (USD)".
        le.label = acc == null ? sTotal+" ("+currency+")" : acc.name;
        le.formColor = color;
        legend.add(le);
    }

    /**
     * With acc null, this returns the first payment of any account; an empty array, or no payment
     * for the account, returns 0.
     */
    private int findFirstDateForAccount(Payment[] payments, Account acc){
        for (Payment p : payments) {
            if (acc == null) return p.startdate;
            if (p.accountid == acc.id) return p.startdate;
        }
        return 0;
    }
}
