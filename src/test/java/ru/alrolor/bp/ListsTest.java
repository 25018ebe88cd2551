/*
 * Robolectric tests seed accounts and payments through TestData, open the Payments,
 * UpcomingPayments and Transfer screens, and check what their lists, statistics rows, settings and
 * stored rows end up holding. Most checks go through TestData.waitFor, which polls until a
 * condition holds, because list contents appear only after a load. The helper amountAt lays out
 * the statistics list and reads one row. The helper thisMonth gives dates in the current month.
 * Dialogs are driven through TestData.dialog, choose and press, and the results are read back from
 * BpApp.getSettings or a DBA opened for the check.
 */
package ru.alrolor.bp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import ru.alrolor.bp.activities.Payments;
import ru.alrolor.bp.activities.Transfer;
import ru.alrolor.bp.activities.UpcomingPayments;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.PaymentWrapper;
import ru.alrolor.bp.listadapters.UpcomingAdapter;
import syncserver.SyncServer;

/**
 * Transfer, filter, payments list and statistics, upcoming payments with their occurrence edits.
 */
public class ListsTest extends AppTest {

    /**
     * Builds the date number of the given day in the current month by moving today's Calendar to
     * that day and converting it with TimeCounter.calendarToInt.
     */
    private static int thisMonth(int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        return TimeCounter.calendarToInt(c);
    }

    /** The amount shown in a statistics row, or "" while the list has no such row. */
    private static String amountAt(RecyclerView rv, int position) {
        // The list is laid out first so that the holder of a visible row exists. A null holder
        // yields "" rather than an exception, so the waitFor loops that call this simply keep
        // polling.
        TestData.layout(rv);
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.stats_item_amount)).getText().toString();
    }

    @Test
    public void paymentsTabsListsAndStatistics() {
        Account cash = TestData.account("Cash", "USD");
        // Two one-off payments today (+500, -20), a recurring -100 with period code 4 and no end,
        // and a one-off -7 from 35 days ago that the default statistics range leaves out.
        TestData.payment(cash, 500, TestData.day(0), TestData.day(0), 0);
        TestData.payment(cash, -20, TestData.day(0), TestData.day(0), 0);
        TestData.payment(cash, -100, TestData.day(0), TimeCounter.maxDate, 4);
        TestData.payment(cash, -7, TestData.day(-35), TestData.day(-35), 0);
        ActivityController<Payments> c = Robolectric.buildActivity(Payments.class).setup();
        Payments p = c.get();
        ViewPager pager = p.findViewById(R.id.pager);
        // The first page carries the tab3 title and the second the tab1 title, so page 0 is the
        // statistics page used below.
        assertEquals(p.getString(R.string.tab3), pager.getAdapter().getPageTitle(0));
        assertEquals(p.getString(R.string.tab1), pager.getAdapter().getPageTitle(1));
        RecyclerView stats = pager.getChildAt(0).findViewById(R.id.frag_stats_recycler_view);
        // Row 1 holds income and row 2 expenses: 500 in, and 20 + 100 = 120 out, which shows the
        // -7 from 35 days ago is outside the default range.
        TestData.waitFor(() -> amountAt(stats, 1).equals(BpApp.formatCurrency(500, "USD", true))
                && amountAt(stats, 2).equals(BpApp.formatCurrency(120, "USD", true)));

        ((CheckBox) pager.getChildAt(0).findViewById(R.id.stats_chk_exclude_single)).setChecked(true);
        // With one-off payments excluded, only the recurring -100 is left, so income falls to 0
        // and expenses to 100.
        TestData.waitFor(() -> amountAt(stats, 2).equals(BpApp.formatCurrency(100, "USD", true))
                && amountAt(stats, 1).equals(BpApp.formatCurrency(0, "USD", true)));
        ((CheckBox) pager.getChildAt(0).findViewById(R.id.stats_chk_exclude_single)).setChecked(false);
        // After the checkbox is cleared again, the start date moves to 40 days back so the -7
        // enters the range: 20 + 100 + 7 = 127.
        pager.getChildAt(0).findViewById(R.id.stats_btn_start).performClick();
        TestData.pickDate(TestData.day(-40));
        TestData.waitFor(() -> amountAt(stats, 2).equals(BpApp.formatCurrency(127, "USD", true)));

        pager.setCurrentItem(1);
        // The waitFor holds until three pages are attached. Children 1 and 2 are then read as the
        // recurring list, which holds only the -100 series, and the one-off list, which holds 500,
        // -20 and -7.
        TestData.waitFor(() -> pager.getChildCount() == 3);
        RecyclerView periodic = pager.getChildAt(1).findViewById(R.id.frag_payments_recycler_view);
        RecyclerView once = pager.getChildAt(2).findViewById(R.id.frag_payments_recycler_view);
        TestData.waitFor(() -> periodic.getAdapter() != null && periodic.getAdapter().getItemCount() == 1);
        TestData.waitFor(() -> once.getAdapter() != null && once.getAdapter().getItemCount() == 3);
    }

    @Test
    public void statisticsOfOneDayCountThatDay() {
        Account cash = TestData.account("Cash", "USD");
        TestData.payment(cash, -45.5, TestData.day(-2), TestData.day(-2), 0);
        Payments p = Robolectric.buildActivity(Payments.class).setup().get();
        ViewPager pager = p.findViewById(R.id.pager);
        // Both ends of the range are set to the same day, two days back, to show that a one-day
        // range still counts the 45.5 spent on that day.
        pager.getChildAt(0).findViewById(R.id.stats_btn_end).performClick();
        TestData.pickDate(TestData.day(-2));
        pager.getChildAt(0).findViewById(R.id.stats_btn_start).performClick();
        TestData.pickDate(TestData.day(-2));
        RecyclerView stats = pager.getChildAt(0).findViewById(R.id.frag_stats_recycler_view);
        TestData.waitFor(() -> amountAt(stats, 2).equals(BpApp.formatCurrency(45.5, "USD", true)));
    }

    @Test
    public void filterChangesShownAccountsAndCurrency() {
        Account cash = TestData.account("Cash", "USD");
        Account euro = TestData.account("Euro", "EUR");
        TestData.payment(euro, -5, TestData.day(0), TestData.day(0), 0);
        Payments p = Robolectric.buildActivity(Payments.class).setup().get();
        Shadows.shadowOf(p).clickMenuItem(R.id.payments_menu_filter);
        LinearLayout accounts = TestData.dialog().findViewById(R.id.dlg_filter_container);
        // The currency hint is visible here, where the two accounts are in different currencies.
        assertEquals(android.view.View.VISIBLE, TestData.dialog().findViewById(R.id.dlg_filter_txt_currency_hint).getVisibility());
        ((CheckBox) accounts.getChildAt(0)).setChecked(false);
        // The first checkbox in the container is cleared, so only Euro stays selected. The loop
        // then selects the spinner entry whose value is EUR; it has no break, so the last match
        // would win.
        Spinner currency = TestData.dialog().findViewById(R.id.dlg_filter_currency_spinner);
        for (int i = 0; i < currency.getCount(); i++) {
            if (((ru.alrolor.bp.data.SpinnerModel) currency.getItemAtPosition(i)).getValue().equals("EUR")) {
                currency.setSelection(i);
            }
        }
        TestData.press(BUTTON_POSITIVE);
        // Confirming stores the filter in the settings: MainAccounts keeps only the euro account,
        // and the display currency becomes EUR.
        assertEquals(1, BpApp.getSettings().MainAccounts.length);
        assertEquals(euro.id, BpApp.getSettings().MainAccounts[0]);
        assertEquals("EUR", BpApp.getSettings().getCurrency());
        ViewPager pager = p.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        TestData.waitFor(() -> pager.getChildCount() == 3);
        // The one-off page is reached through the adapter's getItem(2) rather than a child index.
        // After the filter it must list only the single euro payment.
        RecyclerView once = ((ru.alrolor.bp.fragments.TabsPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.frag_payments_recycler_view);
        TestData.waitFor(() -> once.getAdapter() != null && once.getAdapter().getItemCount() == 1);
        // The ids must differ, or the MainAccounts check above could not tell the two accounts
        // apart.
        assertTrue(cash.id != euro.id);
    }

    @Test
    public void filterRefreshesTheTabsShownAfterRotation() {
        Account cash = TestData.account("Cash", "USD");
        Account card = TestData.account("Card", "USD");
        TestData.payment(cash, -20, TestData.day(0), TestData.day(0), 0);
        TestData.payment(card, -5, TestData.day(0), TestData.day(0), 0);
        ActivityController<Payments> c = Robolectric.buildActivity(Payments.class).setup();
        // Recreating the activity stands in for a rotation, so the filter must reach the tabs that
        // belong to the recreated activity.
        c.recreate();
        Payments p = c.get();
        RecyclerView stats = p.findViewById(R.id.pager).findViewById(R.id.frag_stats_recycler_view);
        // Before filtering, both USD accounts count: 20 + 5 = 25. Once the first account (Cash) is
        // cleared, only the card's 5 must remain.
        TestData.waitFor(() -> amountAt(stats, 2).equals(BpApp.formatCurrency(25, "USD", true)));
        Shadows.shadowOf(p).clickMenuItem(R.id.payments_menu_filter);
        ((CheckBox) ((LinearLayout) TestData.dialog().findViewById(R.id.dlg_filter_container)).getChildAt(0)).setChecked(false);
        TestData.press(BUTTON_POSITIVE);
        TestData.waitFor(() -> amountAt(stats, 2).equals(BpApp.formatCurrency(5, "USD", true)));
    }

    @Test
    public void upcomingGroupsFiltersRefreshesAndEdits() {
        Account cash = TestData.account("Cash", "USD");
        // Rent of -100 recurs from day 3 with period code 4, and a one-off +40 falls on day 5 of
        // the same month.
        Payment rent = TestData.payment(cash, -100, thisMonth(3), TimeCounter.maxDate, 4);
        TestData.payment(cash, 40, thisMonth(5), thisMonth(5), 0);
        UpcomingPayments u = Robolectric.buildActivity(UpcomingPayments.class).setup().get();
        RecyclerView rv = u.findViewById(R.id.upcoming_recycler_view);
        UpcomingAdapter adapter = (UpcomingAdapter) rv.getAdapter();
        // At least three items are expected: rent on day 3 and the +40 share a header, while the
        // next rent occurrence, one period later, has a header of its own.
        TestData.waitFor(() -> adapter.getItemCount() >= 3);
        assertEquals(thisMonth(3), adapter.dataset.get(0).date);
        assertEquals(40, adapter.dataset.get(1).amount, 0);
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertEquals(TimeCounter.addPeriod(thisMonth(3), 4, 1), adapter.dataset.get(2).date);
        assertTrue(adapter.getHeaderId(1) != adapter.getHeaderId(2));

        Shadows.shadowOf(u).clickMenuItem(R.id.menu_filter);
        ((CheckBox) TestData.dialog().findViewById(R.id.dlg_filter_income)).setChecked(false);
        // Clearing the income box turns the stored four-flag string into "1011". The +40 then
        // drops out, so item 1 becomes the next rent occurrence of -100.
        TestData.press(BUTTON_POSITIVE);
        assertEquals("1011", BpApp.getSettings().ShowPayments);
        TestData.waitFor(() -> adapter.getItemCount() >= 2 && adapter.dataset.get(1).amount == -100);

        // Pull to refresh loads the month before.
        int lastMonth = TimeCounter.addPeriod(thisMonth(10), 4, -1);
        // A -9 payment is placed on day 10 one period back, so the month before the current one
        // has something to show once refresh loads it.
        TestData.payment(cash, -9, lastMonth, lastMonth, 0);
        SwipeRefreshLayout refresh = u.findViewById(R.id.upcoming_refresh_layout);
        try {
            // The refresh listener is read from SwipeRefreshLayout's private mListener field and
            // called directly, as a swipe would call it. A missing field fails the test with an
            // AssertionError.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // After the refresh, the earlier month comes first, and its header differs from that of
        // the next item.
        TestData.waitFor(() -> adapter.dataset.get(0).date == lastMonth);
        assertTrue(adapter.getHeaderId(0) != adapter.getHeaderId(1));

        // Edit the amount of one occurrence of the series.
        TestData.clickItem(rv, 1);
        // Item 1 is now rent on day 3, because the loaded month sits at position 0. The second
        // menu entry edits this one occurrence.
        TestData.choose(1);
        ((EditText) TestData.dialog().findViewById(R.id.dlg_balance_txt_amount)).setText("130");
        // The typed 130 is stored as -130 in a Part dated day 3 of the rent payment, which sets
        // that occurrence's amount.
        TestData.press(BUTTON_POSITIVE);
        DBA db = new DBA(BpApp.getContext()).open();
        Part part = db.getPayment(rent.id).cachedParts[0];
        db.close();
        assertEquals(-130, part.amount, 0);
        assertEquals(thisMonth(3), part.date);

        // Delete the series.
        TestData.waitFor(() -> adapter.getItemCount() > 0 && adapter.dataset.get(0).payment.id == rent.id);
        assertEquals(-130, adapter.dataset.get(0).amount, 0);
        TestData.clickItem(rv, 0);
        TestData.choose(3);
        db.open();
        assertEquals(2, db.getAllPaymentsSortByDate().length);
        db.close();
    }

    @Test
    public void transferStoresThePairWithTheTypedRate() {
        Account cash = TestData.account("Cash", "USD");
        Account euro = TestData.account("Euro", "EUR");
        Transfer t = Robolectric.buildActivity(Transfer.class).setup().get();
        ((EditText) t.findViewById(R.id.trans_txt_fromamount)).setText("100");
        ((EditText) t.findViewById(R.id.trans_txt_rate)).setText("0.5");
        // The target amount is filled in from the typed values: 100 × 0.5 = 50.
        assertEquals("50", ((EditText) t.findViewById(R.id.trans_txt_toamount)).getText().toString());
        // Saving finishes the activity and stores two rows. The -100 stays on cash and points to
        // the euro account through toAccountId. The +50 is in EUR with categoryId -2. Both rows
        // are marked paid.
        Shadows.shadowOf(t).clickMenuItem(R.id.transfer_menu_save);
        assertTrue(t.isFinishing());
        DBA db = new DBA(BpApp.getContext()).open();
        Payment[] pair = db.getAllPaymentsSortByDate();
        db.close();
        Payment from = TestData.byAmount(pair, -100);
        Payment to = TestData.byAmount(pair, 50);
        assertEquals(cash.id, from.accountid);
        assertEquals(euro.id, from.toAccountId);
        assertEquals("EUR", to.currency);
        assertEquals(-2, to.categoryId);
        assertTrue(from.isPaid && to.isPaid);
    }

    @Test
    public void transferRateButtonDownloadsRatesWithPro() throws Exception {
        TestData.account("Cash", "USD");
        TestData.account("Euro", "EUR");
        Transfer t = Robolectric.buildActivity(Transfer.class).setup().get();
        // Without pro, the rate button only shows the pro_dialog4 message.
        t.findViewById(R.id.trans_btn_rate).performClick();
        assertEquals(t.getString(R.string.pro_dialog4), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());

        BpApp.getSettings().setPro(true);
        // A SyncServer starts on port 0, so it gets a free port, and the http proxy properties
        // send the app's HTTP requests through it. The finally block stops the server and clears
        // the properties, so later tests do not use the proxy.
        SyncServer server = SyncServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            t.findViewById(R.id.trans_btn_rate).performClick();
            EditText rate = t.findViewById(R.id.trans_txt_rate);
            TestData.waitFor(() -> rate.getText().toString().equals("0.92"));
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
