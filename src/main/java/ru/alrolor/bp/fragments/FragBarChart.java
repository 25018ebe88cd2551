/*
 * Builds a monthly income-versus-expenses bar chart for the main accounts. onCreateView configures
 * the chart and starts a LoadingTask, and reload starts another. Each task clears the chart so it
 * shows the loading text. On a background thread it then sums all income and expense payments per
 * calendar month, over a window starting two years before the current month, and builds two bar
 * data sets plus the month labels. onPostExecute installs the data and those labels, which are
 * handed over through the dateLabelsCache field, and shows six months at a time.
 */
package ru.alrolor.bp.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BalanceCounter;
import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.util.IndexedAxisFormatter;

/**
 * A fragment containing a bar chart.
 */
public class FragBarChart extends Fragment implements IReloadableFragment {

    BarChart chart;
    /**
     * Currency code set by each load on the background thread before the monthly sums are
     * computed; both the sums and the legend labels use it.
     */
    String currency;
    int[] colors;
    /**
     * Month labels from the last load, indexed by the same x values as the bar entries; written in
     * doInBackground and read in onPostExecute to build the x-axis formatter.
     */
    String[] dateLabelsCache;
    ArrayList<LegendEntry> legendEntries;

    public static FragBarChart newInstance() {
        return new FragBarChart();
    }

    public FragBarChart() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.frag_bar_graph, container, false);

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
                ContextCompat.getColor(getActivity(), R.color.bp_color_9),
        };

        chart = (BarChart) layout.findViewById(R.id.chart);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setDrawGridLines(false);

        chart.getDescription().setText("");
        chart.setNoDataText(getResources().getString(R.string.loading));
        chart.setNoDataTextColor(ContextCompat.getColor(getActivity(), R.color.accent));

        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDragDecelerationFrictionCoef(0.8f);

        chart.getLegend().setWordWrapEnabled(true);

        // Abbreviates large amounts with magnitude suffixes on the left axis, the only value axis
        // since the right one is disabled above.
        chart.getAxisLeft().setValueFormatter(new LargeValueFormatter());
        // Entries sit at whole-number x values, one per month, so a granularity of 1 keeps axis
        // labels from landing between months.
        chart.getXAxis().setGranularity(1.0f);

        new LoadingTask().execute(0);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs one chart load; an AsyncTask instance can execute only once, so onCreateView and reload
     * each create a new one.
     */
    protected class LoadingTask extends AsyncTask<Integer, Void, BarData> {

        @Override
        protected void onPreExecute() {
            legendEntries = new ArrayList<>();

            // Clearing the chart makes it draw the no-data text, here the loading message, until
            // onPostExecute sets new data.
            chart.setNoDataText(getResources().getString(R.string.loading));
            chart.clear();
        }

        @Override
        protected BarData doInBackground(Integer... integers) {
            // With no main accounts there is nothing to chart; the null result makes onPostExecute
            // show a no-data message instead of bars.
            if (BpApp.getSettings().MainAccounts.length == 0) return null;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            final int currentYear = y;
            final int currentMonth = m;

            DBA dba = new DBA(BpApp.getContext());
            dba.open();
            Payment[] incomes = dba.getPaymentsByDirection(true, BpApp.getSettings().MainAccounts);
            Payment[] expenses = dba.getPaymentsByDirection(false, BpApp.getSettings().MainAccounts);
            dba.close();

            // Must be set before the loop, because countPayments sums into this currency.
            FragBarChart.this.currency = BpApp.getSettings().getCurrency();

            BarData result = new BarData();
            ArrayList<BarEntry> incomeEntries = new ArrayList<>();
            ArrayList<BarEntry> expenseEntries = new ArrayList<>();

            // The window always starts at the same month two years back; only its length differs.
            // Index 0 is the current month minus 24, so the current month lands at index 24: 26
            // months end one month ahead and 49 months end 24 months ahead.
            int monthsN;
            if (BpApp.pro()) {
                monthsN = 49;
                y-= 2;
            } else {
                y-= 2;
                monthsN = 26;
            }

            String[] dateLabels = new String[monthsN];
            boolean currentDateSelected = false;
            for (int i = 0; i < monthsN; i++) {
                // January is labelled with its year number, which marks where each year starts;
                // other months use the first three letters of their name.
                dateLabels[i] = (m == 0) ? String.valueOf(y) : Converter.monthName(m).substring(0, 3);
                int dateBegin = TimeCounter.dateInt(y, m, 1);
                // Points the calendar at the first day of month m so getActualMaximum returns that
                // month's length, e.g. 28 or 29 for February; the calendar's original value is no
                // longer needed, since y, m and d were read above.
                TimeCounter.intToCalendar(calendar, dateBegin);
                int dateEnd = TimeCounter.dateInt(y, m, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                if (y == currentYear && m == currentMonth)
                    currentDateSelected = true;

                double i1 = BalanceCounter.countPayments(incomes, dateBegin, dateEnd, currency, true, true);
                double i2 = BalanceCounter.countPayments(expenses, dateBegin, dateEnd, currency, true, true);

                if (currentDateSelected) {
                    BarEntry precalcedEntry = new BarEntry(i, (float)i1);
                    incomeEntries.add(precalcedEntry);
                    BarEntry precalcedEntry2 = new BarEntry(i, (float)i2);
                    expenseEntries.add(precalcedEntry2);
                } else {
                    incomeEntries.add(new BarEntry(i, (float)i1));
                    expenseEntries.add(new BarEntry(i, (float)i2));
                }

                // Advances one month, rolling month 11 over to month 0 of the next year.
                m++;
                if (m == 12) {
                    m = 0;
                    y++;
                }
            }

            dateLabelsCache = dateLabels;

            // The app's context, as the fragment may be detached by now.
            BarDataSet set1 = new BarDataSet(incomeEntries, BpApp.getContext().getString(R.string.stats_income) + " (" + currency + ")");
            BarDataSet set2 = new BarDataSet(expenseEntries, BpApp.getContext().getString(R.string.stats_spent) + " (" + currency + ")");
            set1.setColor(ContextCompat.getColor(BpApp.getContext(), R.color.bp_color_2));
            set2.setColor(ContextCompat.getColor(BpApp.getContext(), R.color.bp_color_0));
            result.addDataSet(set1);
            result.addDataSet(set2);

            return result;
        }

        @Override
        protected void onPostExecute(BarData chartDataSet) {
            if (chartDataSet == null)
                chart.setNoDataText("No data");

            // A null data set leaves the chart empty, so it draws the no-data text set just above.
            chart.setData(chartDataSet);
            chart.getXAxis().setValueFormatter(new IndexedAxisFormatter(dateLabelsCache));
            chart.getLegend().setWordWrapEnabled(true);
            chart.notifyDataSetChanged();
            // Resets any zoom left from a previous load before fixing the visible range to exactly
            // six x units, i.e. six months.
            chart.fitScreen();
            chart.setVisibleXRange(6f, 6f);
            chart.moveViewToX(19.5f);
        }
    }

    private class BalanceYAxisValueFormatter implements IAxisValueFormatter {

        private String[] labels;

        public BalanceYAxisValueFormatter(String[] labels) {
            this.labels = labels;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return labels[(int)value];
        }
    }

    @Override
    public void reload() {
        // Starts a fresh load with the current settings and payments; the task touches chart in
        // onPreExecute, so onCreateView must have run first.
        new LoadingTask().execute(0);
    }
}
