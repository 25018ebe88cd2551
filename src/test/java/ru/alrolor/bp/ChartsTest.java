/*
 * Tests for the two chart activities. BarChart shows one income and one expense set with a bar per
 * month. BalanceChart shows a past and a projected line for the total and for each account.
 * Payments are set on the first day of a month by firstOfMonth, so each one falls into a known
 * bar. Every test waits for the chart data, which is filled by a background load, before making
 * its checks.
 */
package ru.alrolor.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import ru.alrolor.bp.activities.BalanceChart;
import ru.alrolor.bp.data.Account;

/** Income/expense bars by month, balance lines per account. */
public class ChartsTest extends AppTest {

    /**
     * Moves to day 1 of the current month, shifts it by the given number of months and converts it
     * to the app's date integer.
     */
    private static int firstOfMonth(int monthsAhead) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsAhead);
        return TimeCounter.calendarToInt(c);
    }

    private static BarChart barChart() {
        ru.alrolor.bp.activities.BarChart a = Robolectric.buildActivity(ru.alrolor.bp.activities.BarChart.class).setup().get();
        BarChart chart = a.findViewById(R.id.chart);
        TestData.waitFor(() -> chart.getData() != null);
        return chart;
    }

    @Test
    public void barsHoldMonthlyIncomeAndExpense() {
        Account cash = TestData.account("Cash", "USD");
        TestData.payment(cash, 1000, firstOfMonth(0), firstOfMonth(0), 0);
        TestData.payment(cash, -100, firstOfMonth(-1), TimeCounter.maxDate, 4);
        BarChart chart = barChart();
        BarDataSet income = chart.getData().getDataSets().get(0);
        BarDataSet expense = chart.getData().getDataSets().get(1);
        // There are 26 bars: 24 past months, the current month at index 24 and one month ahead at
        // index 25.
        assertEquals(26, income.getEntryCount());
        assertEquals("Income (USD)", income.getLabel());
        assertEquals(1000, income.getEntryForIndex(24).getY(), 0);
        assertEquals(-100, expense.getEntryForIndex(24).getY(), 0);
        // The monthly expense started last month, so it fills index 23 and index 24 but not index
        // 22.
        assertEquals(-100, expense.getEntryForIndex(23).getY(), 0);
        assertEquals(0, expense.getEntryForIndex(22).getY(), 0);
        assertEquals(0, income.getEntryForIndex(23).getY(), 0);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Index 0 is the same month two years back, so the first January comes (12 - month) % 12
        // bars later. In April, month is 3, so January is at index 9 and is labelled with last
        // year. When the current month is January, index 0 is itself January and is labelled with
        // the year two years back.
        int januaryIndex = (12 - month) % 12;
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - (month == 0 ? 2 : 1)),
                chart.getXAxis().getValueFormatter().getFormattedValue(januaryIndex, null));
        assertEquals("Feb", chart.getXAxis().getValueFormatter().getFormattedValue(januaryIndex + 1, null));
    }

    @Test
    public void proShowsTwoYearsAhead() {
        BpApp.getSettings().setPro(true);
        TestData.account("Cash", "USD");
        // With the paid state on, there are 24 past months, the current month and 24 months ahead,
        // which gives 49 bars.
        assertEquals(49, barChart().getData().getDataSets().get(0).getEntryCount());
    }

    @Test
    public void balanceLinesPerAccountAndTotal() {
        Account cash = TestData.account("Cash", "USD");
        Account card = TestData.account("Card", "USD");
        TestData.payment(cash, 300, TestData.day(-70), TestData.day(-70), 0);
        TestData.payment(card, -20, firstOfMonth(-2), TimeCounter.maxDate, 4);
        LineChart chart = Robolectric.buildActivity(BalanceChart.class).setup().get().findViewById(R.id.chart);
        TestData.waitFor(() -> chart.getData() != null);
        // The legend lists the total first, then each account in order of creation.
        assertEquals(3, chart.getLegend().getEntries().size());
        assertEquals("Total (USD)", chart.getLegend().getEntries().get(0).label);
        assertEquals("Cash", chart.getLegend().getEntries().get(1).label);
        assertEquals("Card", chart.getLegend().getEntries().get(2).label);
        LineDataSet totalPast = chart.getData().getDataSets().get(0);
        assertEquals("Balance", totalPast.getLabel());
        assertEquals("Projected", chart.getData().getDataSets().get(1).getLabel());
        float lastPast = totalPast.getEntryForIndex(totalPast.getEntryCount() - 1).getY();
        // The card expense of 20 starts two months ago, so three of its monthly payments have
        // fallen due: 300 - 60 = 240. The next projected point, one month later, is 220.
        assertEquals(300 - 20 * 3, lastPast, 0);
        LineDataSet totalProjected = chart.getData().getDataSets().get(1);
        assertEquals(300 - 20 * 4, totalProjected.getEntryForIndex(1).getY(), 0);
    }

    @Test
    public void firstPaymentEarlierThisMonthKeepsEachLineInOrder() {
        Account cash = TestData.account("Cash", "USD");
        // Checks that a payment dated earlier this month does not make any set's x values go
        // backwards.
        TestData.payment(cash, 300, firstOfMonth(0), firstOfMonth(0), 0);
        LineChart chart = Robolectric.buildActivity(BalanceChart.class).setup().get().findViewById(R.id.chart);
        TestData.waitFor(() -> chart.getData() != null);
        for (LineDataSet set : chart.getData().getDataSets()) {
            for (int i = 1; i < set.getEntryCount(); i++) {
                assertTrue(set.getLabel(), set.getEntryForIndex(i - 1).getX() <= set.getEntryForIndex(i).getX());
            }
        }
    }

    @Test
    public void barChartLeftWhileLoadingStillLoads() {
        TestData.account("Cash", "USD");
        ActivityController<ru.alrolor.bp.activities.BarChart> c = Robolectric.buildActivity(ru.alrolor.bp.activities.BarChart.class).setup();
        BarChart chart = c.get().findViewById(R.id.chart);
        // The activity is destroyed before the paused load runs. settle then runs the load, and
        // its data must still reach the chart.
        c.pause().stop().destroy();
        TestData.settle();
        assertNotNull(chart.getData());
    }

    @Test
    public void noShownAccountGivesNoData() {
        // With no account at all, the chart keeps its data null and shows the No data text.
        LineChart chart = Robolectric.buildActivity(BalanceChart.class).setup().get().findViewById(R.id.chart);
        TestData.waitFor(() -> chart.getNoDataText().equals("No data"));
        assertNull(chart.getData());
    }
}
