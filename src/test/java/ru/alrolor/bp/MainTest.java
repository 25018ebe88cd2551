/*
 * Robolectric tests of the Main screen and of the data upgrade it starts. They cover the month
 * calendar pager, a day's payment list and its paid checkboxes, the payment menu's edits, balance
 * correction, and the drawer, toolbar and shortcut actions. They also cover the pro-only backup
 * and sync, the rate prompt, and the migration of old paid marks into parts. The controller field
 * holds the launched activity so that tapDay can pause and resume it. calendar, cell, tapDay and
 * openPayment wait for background loads before any tap is made. Date values come from thisMonth
 * and TimeCounter.
 */
package ru.alrolor.bp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import ru.alrolor.bp.activities.Main;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.CalendarItem;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.listadapters.CalendarRecAdapter;
import ru.alrolor.bp.listadapters.MainRecAdapter;

/**
 * The start, the month calendar, a day's payments and their paid marks, occurrence edits, balance
 * correction, the menus and drawer of Main, the rate prompt, upgrade of old data.
 */
public class MainTest extends AppTest {

    /**
     * Moves today's Calendar to the given day of the current month and returns its date number
     * from TimeCounter.calendarToInt.
     */
    private static int thisMonth(int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        return TimeCounter.calendarToInt(c);
    }

    /**
     * Set by each launch and used by tapDay, which needs to pause and resume the same activity.
     */
    private ActivityController<Main> controller;

    private Main launch() {
        // MAIN with the LAUNCHER category opens Main as the home screen does. The shortcut test
        // uses a different action.
        controller = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    /** The calendar grid of the page shown, once its background load has finished. */
    private static RecyclerView calendar(Main main) {
        ViewPager pager = main.findViewById(R.id.calendar_pager);
        // instantiateItem gives back the fragment of the current page. The waitFor then holds
        // until its grid is visible and its adapter has a dataset.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        TestData.waitFor(() -> page.getView() != null
                && page.getView().findViewById(R.id.calendar_recycler_view).getVisibility() == View.VISIBLE
                && ((CalendarRecAdapter) ((RecyclerView) page.getView().findViewById(R.id.calendar_recycler_view)).getAdapter()).dataset != null);
        return page.getView().findViewById(R.id.calendar_recycler_view);
    }

    private static CalendarItem cell(RecyclerView grid, int date) {
        // Only in-month cells are matched, so a day from a neighbouring month shown in the same
        // grid is never returned. A date with no such cell fails the test.
        for (CalendarItem item : ((CalendarRecAdapter) grid.getAdapter()).dataset) {
            if (item.date == date && item.isCurrentMonth) {
                return item;
            }
        }
        throw new AssertionError("no cell " + date);
    }

    /** Leaves and comes back (which drops the selection), taps the day and waits for its list. */
    private RecyclerView tapDay(Main main, int date) {
        // Layout and an idle looper come first so the cells can take clicks. A day that is still
        // selected is not tapped again, because a tap on the selected day opens EditPayment
        // instead of the list.
        controller.pause().resume();
        RecyclerView grid = calendar(main);
        TestData.layout(grid);
        ShadowLooper.idleMainLooper();
        if (main.selectedCalendarItem == null || main.selectedCalendarItem.date != date) {
            TestData.clickItem(grid, cell(grid, date).index);
        }
        RecyclerView list = main.findViewById(R.id.main_recycler_view);
        // The list counts as ready once the balance panel is visible and the adapter reports the
        // tapped date.
        TestData.waitFor(() -> main.findViewById(R.id.main_ll_balance).getVisibility() == View.VISIBLE
                && ((MainRecAdapter) list.getAdapter()).date == date);
        TestData.layout(list);
        return list;
    }

    /** Taps the day and then its first payment, which opens the payment's menu. */
    private void openPayment(Main main, int date) {
        TestData.clickItem(tapDay(main, date), 0);
    }

    private static String title(Main main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void calendarShowsBalancesAndMovesBetweenMonths() {
        Account cash = TestData.account("Cash", "USD");
        // +100 on day 10 and -30 on day 20. Each in-month cell carries the running balance, so day
        // 20 shows 100 − 30 = 70 and day 28 still holds 70.
        TestData.payment(cash, 100, thisMonth(10), thisMonth(10), 0);
        TestData.payment(cash, -30, thisMonth(20), thisMonth(20), 0);
        Main main = launch();
        RecyclerView grid = calendar(main);
        assertEquals("100", cell(grid, thisMonth(10)).amountStr);
        assertEquals("70", cell(grid, thisMonth(20)).amountStr);
        assertEquals(70, cell(grid, thisMonth(28)).balance, 0);
        String sunday = new DateFormatSymbols().getShortWeekdays()[Calendar.SUNDAY];
        // The first header cell shows the short name of Sunday under the default week start.
        assertEquals(sunday, ((TextView) main.findViewById(R.id.dayhdr_1)).getText().toString());
        Calendar now = Calendar.getInstance();
        assertEquals(Converter.monthName(now.get(Calendar.MONTH)) + " " + now.get(Calendar.YEAR), title(main));

        ViewPager pager = main.findViewById(R.id.calendar_pager);
        // Page 50 is the current month, as the nav_home check at the end shows. Page 51 is the
        // next month, and the title must follow it.
        pager.setCurrentItem(51);
        ShadowLooper.idleMainLooper();
        now.add(Calendar.MONTH, 1);
        assertEquals(Converter.monthName(now.get(Calendar.MONTH)) + " " + now.get(Calendar.YEAR), title(main));

        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_goto);
        now.add(Calendar.MONTH, 1);
        // Picking a date in the month after next moves to page 52. That page shows the purchase
        // overlay, and its purchase button ends in the toast_purchase_error toast in this setup.
        TestData.pickDate(TimeCounter.calendarToInt(now));
        assertEquals(52, pager.getCurrentItem());
        Fragment last = (Fragment) pager.getAdapter().instantiateItem(pager, 52);
        assertEquals(View.VISIBLE, last.getView().findViewById(R.id.calendar_purchase_overlay).getVisibility());
        last.getView().findViewById(R.id.calendar_btn_purchase).performClick();
        TestData.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.toast_purchase_error), ShadowToast.getTextOfLatestToast());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_home, 0);
        // The drawer's home item returns the pager to page 50.
        ShadowLooper.idleMainLooper();
        assertEquals(50, pager.getCurrentItem());
    }

    @Test
    public void dayListPaidStateAndSecondTap() {
        Account cash = TestData.account("Cash", "USD");
        // A one-off -25 on day 10, a recurring -100 from day 12, and +1000 on day 1 one period
        // back, so day 10's balance is 1000 − 25 = 975.
        Payment once = TestData.payment(cash, -25, thisMonth(10), thisMonth(10), 0);
        Payment rent = TestData.payment(cash, -100, thisMonth(12), TimeCounter.maxDate, 4);
        TestData.payment(cash, 1000, TimeCounter.addPeriod(thisMonth(1), 4, -1), TimeCounter.addPeriod(thisMonth(1), 4, -1), 0);
        Main main = launch();
        RecyclerView list = tapDay(main, thisMonth(10));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) main.findViewById(R.id.main_balance)).getText().toString().startsWith("Balance for "));
        assertEquals(BpApp.formatCurrency(975, "USD", false), ((TextView) main.findViewById(R.id.main_balance1)).getText().toString());
        CheckBox paid = list.getChildAt(0).findViewById(R.id.main_item_chk_paid);
        // The box is marked pressed before each click, as a touch would leave it. The first click
        // stores the payment as paid and shows toast_paid.
        paid.setPressed(true);
        paid.performClick();
        assertEquals(main.getString(R.string.toast_paid), ShadowToast.getTextOfLatestToast());
        DBA db = new DBA(BpApp.getContext()).open();
        assertTrue(db.getPayment(once.id).isPaid);
        db.close();
        // Each toast shows once, under its own flag.
        paid.performClick();
        assertEquals(main.getString(R.string.toast_notpaid), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        paid.performClick();
        paid.performClick();
        assertEquals(null, ShadowToast.getLatestToast());
        paid.performClick();

        RecyclerView rentList = tapDay(main, thisMonth(12));
        CheckBox rentPaid = rentList.getChildAt(0).findViewById(R.id.main_item_chk_paid);
        rentPaid.setPressed(true);
        // For a recurring payment, the paid mark is stored as a Part dated on the tapped day, not
        // on the payment itself.
        rentPaid.performClick();
        db.open();
        Part part = db.getPayment(rent.id).cachedParts[0];
        db.close();
        assertEquals(thisMonth(12), part.date);
        assertTrue(part.paid);

        RecyclerView grid = calendar(main);
        // Day 12 is still selected, so this tap starts EditPayment with that day in the EditDate
        // extra.
        TestData.clickItem(grid, cell(grid, thisMonth(12)).index);
        TestData.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent add = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("ru.alrolor.bp.activities.EditPayment", add.getComponent().getClassName());
        assertEquals(thisMonth(12), add.getIntExtra(BpApp.ns() + ".EditDate", 0));
    }

    @Test
    public void paymentMenuEditsAndDeletes() {
        Account cash = TestData.account("Cash", "USD");
        // Rent of -50 recurs from day 5 one period back, and a one-off -8 falls on day 7.
        Payment rent = TestData.payment(cash, -50, TimeCounter.addPeriod(thisMonth(5), 4, -1), TimeCounter.maxDate, 4);
        Payment once = TestData.payment(cash, -8, thisMonth(7), thisMonth(7), 0);
        Main main = launch();
        openPayment(main, thisMonth(5));
        // The first menu entry opens the editor for the payment, with its id in the PaymentId
        // extra.
        TestData.choose(0);
        Intent edit = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(rent.id, edit.getLongExtra(BpApp.ns() + ".PaymentId", -1));

        openPayment(main, thisMonth(5));
        TestData.choose(1);
        ((EditText) TestData.dialog().findViewById(R.id.dlg_balance_txt_amount)).setText("60");
        // The second entry changes this occurrence only: -50 from the earlier month plus -60 now
        // gives -110 on day 5.
        TestData.press(BUTTON_POSITIVE);
        TestData.waitFor(() -> cell(calendar(main), thisMonth(5)).balance == -110);

        openPayment(main, thisMonth(5));
        // The fifth entry ends the series: its enddate becomes its startdate, so only the earlier
        // occurrence stays. Day 7 then holds −50 − 8 = −58.
        TestData.choose(4);
        DBA db = new DBA(BpApp.getContext()).open();
        assertEquals(rent.startdate, db.getPayment(rent.id).enddate);
        db.close();
        TestData.waitFor(() -> cell(calendar(main), thisMonth(7)).balance == -58);

        openPayment(main, thisMonth(7));
        // For the one-off, the second entry sets status to 0, and the -8 drops out of day 7's
        // balance, which goes back to -50.
        TestData.choose(1);
        db.open();
        assertEquals(0, db.getPayment(once.id).status);
        db.close();
        TestData.waitFor(() -> cell(calendar(main), thisMonth(7)).balance == -50);
    }

    @Test
    public void editingADayOfAnotherMonthKeepsThatMonth() {
        Account cash = TestData.account("Cash", "USD");
        int nextMonth = TimeCounter.addPeriod(thisMonth(10), 4, 1);
        TestData.payment(cash, -400, nextMonth, TimeCounter.maxDate, 4);
        Main main = launch();
        ViewPager pager = main.findViewById(R.id.calendar_pager);
        // The next month is shown without smooth scrolling before its day is opened. After the
        // edit the pager must still be on page 51, with that day's balance at -390.
        pager.setCurrentItem(51, false);
        openPayment(main, nextMonth);
        TestData.choose(1);
        ((EditText) TestData.dialog().findViewById(R.id.dlg_balance_txt_amount)).setText("390");
        TestData.press(BUTTON_POSITIVE);
        assertEquals(51, pager.getCurrentItem());
        TestData.waitFor(() -> cell(calendar(main), nextMonth).balance == -390);
    }

    @Test
    public void balanceButtonAddsACorrection() {
        Account cash = TestData.account("Cash", "USD");
        TestData.payment(cash, 40, thisMonth(3), thisMonth(3), 0);
        Main main = launch();
        tapDay(main, thisMonth(3));
        main.findViewById(R.id.main_edit_balance).performClick();
        ((EditText) TestData.dialog().findViewById(R.id.dlg_balance_txt_amount)).setText("");
        // An empty amount is refused with the toast_no_amount toast.
        TestData.press(BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.toast_no_amount), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.main_edit_balance).performClick();
        ((EditText) TestData.dialog().findViewById(R.id.dlg_balance_txt_amount)).setText("100");
        // A correction of 100 makes the account balance 100 on day 3, not 40 + 100. The next day
        // carries that balance.
        TestData.press(BUTTON_POSITIVE);
        assertEquals(100, BalanceCounter.accountBalance(cash, thisMonth(3), null), 0);
        TestData.waitFor(() -> cell(calendar(main), thisMonth(4)).balance == 100);
    }

    @Test
    public void drawerMenusAndShortcut() {
        TestData.account("Cash", "USD");
        Main main = launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The two arrays pair up by index, so each drawer item must sit at the same position as
        // the activity it starts.
        int[] items = {R.id.nav_upcoming, R.id.nav_payments, R.id.nav_accounts, R.id.nav_payments_chart, R.id.nav_balance_chart, R.id.nav_settings, R.id.nav_about};
        String[] screens = {"UpcomingPayments", "Payments", "Accounts", "BarChart", "BalanceChart", "Preferences", "About"};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals("ru.alrolor.bp.activities." + screens[i], Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Without pro, the purchase item shows pro_dialog1. The sync and backup toolbar items show
        // pro_dialog5 and pro_dialog3.
        nav.getMenu().performIdentifierAction(R.id.nav_purchase, 0);
        assertEquals(main.getString(R.string.pro_dialog1), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());

        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_add);
        // Adding from the menu passes -1 as PaymentId. With a single account, transfer shows the
        // add-account prompt instead of opening.
        assertEquals(-1, Shadows.shadowOf(main).getNextStartedActivity().getIntExtra(BpApp.ns() + ".PaymentId", 0));
        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_transfer);
        assertEquals(main.getString(R.string.lbl_addaccountprompt), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());
        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_filter);
        assertTrue(TestData.dialog().findViewById(R.id.dlg_filter_container) != null);
        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_sync);
        assertEquals(main.getString(R.string.pro_dialog5), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());
        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_backup);
        assertEquals(main.getString(R.string.pro_dialog3), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());

        // The app-shortcut action starts EditPayment right away, also with PaymentId -1.
        Main shortcut = Robolectric.buildActivity(Main.class, new Intent("ru.alrolor.bp.appshortcuts.ADD_PAYMENT")).setup().get();
        Intent add = Shadows.shadowOf(shortcut).getNextStartedActivity();
        assertEquals("ru.alrolor.bp.activities.EditPayment", add.getComponent().getClassName());
        assertEquals(-1, add.getIntExtra(BpApp.ns() + ".PaymentId", 0));
    }

    @Test
    public void proBackupAndSyncFromTheMenu() {
        // Mounted external storage and the write permission let the backup write its file. Pro is
        // switched on after launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestData.account("Cash", "USD");
        Main main = launch();
        BpApp.getSettings().setPro(true);
        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_backup);
        // The first entry of the backup menu writes one backup file and shows its name in a toast.
        TestData.choose(0);
        TestData.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup file: "));
        assertEquals(1, ru.alrolor.bp.data.FileWriter.listBackupFileStrings().length);

        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_sync);
        // With pro, sync starts SignIn in this setup.
        assertEquals("ru.alrolor.bp.activities.SignIn", Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptAfterLongUse() {
        TestData.account("Cash", "USD");
        // Launching with the counter at 1009 shows the rate prompt and sets the counter back to 0.
        BpApp.getSettings().setRateCounter(1009);
        Main main = launch();
        TestData.waitFor(() -> TestData.dialog() != null);
        assertEquals(main.getString(R.string.lbl_rate), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, BpApp.getSettings().RateCounter);
    }

    @Test
    public void oldDataIsMigratedNewInstallIsNot() {
        Account cash = TestData.account("Cash", "USD");
        Payment rent = TestData.payment(cash, -100, thisMonth(2), TimeCounter.maxDate, 4);
        Main fresh = launch();
        // A fresh install is already marked as migrated after its first launch.
        assertTrue(BpApp.getSettings().PartsMigrated);
        fresh.finish();

        SQLiteDatabase sql = RuntimeEnvironment.getApplication().openOrCreateDatabase("budgetplanner", 0, null);
        // The "budgetplanner" database is opened directly to write the rent's date into its _paid
        // column, as old data held it. The preferences are then set back to version 20 with both
        // flags cleared.
        sql.execSQL("UPDATE _payments SET _paid = ? WHERE _id = ?", new Object[]{String.valueOf(thisMonth(2)), rent.id});
        sql.close();
        android.preference.PreferenceManager.getDefaultSharedPreferences(BpApp.getContext()).edit()
                .putInt("InstalledVersion", 20).putBoolean("PartsMigrated", false).putBoolean("PartsFixed", false).commit();
        // The settings are reloaded so the app sees the rewritten preferences before the second
        // launch.
        BpApp.reloadSettings();
        launch();
        TestData.waitFor(() -> BpApp.getSettings().PartsMigrated);
        assertTrue(BpApp.getSettings().PartsFixed);
        DBA db = new DBA(BpApp.getContext()).open();
        Payment migrated = db.getPayment(rent.id);
        db.close();
        // The migration turns the old mark into one paid Part dated on day 2 and sets PartsFixed
        // as well.
        assertEquals(1, migrated.cachedParts.length);
        assertTrue(migrated.cachedParts[0].paid);
        assertEquals(thisMonth(2), migrated.cachedParts[0].date);
    }
}
