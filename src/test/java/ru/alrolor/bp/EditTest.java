/*
 * Robolectric tests for the payment editor and for the category list and editor. Before each test,
 * one USD account and the default categories are stored. open() starts EditPayment with a payment
 * id, where -1 means a new payment, and with a start date. Each test fills fields, taps the
 * category grid or spinners, saves from the menu and then reads the rows back through DBA. The
 * category test goes from the list to the editor through the intents the list starts.
 */
package ru.alrolor.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.alrolor.bp.activities.Categories;
import ru.alrolor.bp.activities.EditCategory;
import ru.alrolor.bp.activities.EditPayment;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.fragments.DialogNewAccountPrompt;

/** Adding and editing payments, categories and their editor. */
public class EditTest extends AppTest {
    /**
     * The single account every test starts with; a new payment is stored on it.
     */
    private Account account;

    @Before
    public void setUp() {
        account = TestData.account("Cash", "USD");
        DBA db = new DBA(BpApp.getContext()).open();
        for (Category c : Category.generateDefaultCategories(BpApp.getContext())) {
            db.insertCategory(c, false, false);
        }
        db.close();
    }

    /**
     * A paymentId of -1 opens an empty editor. The date becomes the start date of a new payment,
     * and tests that do not care pass 0.
     */
    private EditPayment open(long paymentId, int date) {
        Intent i = new Intent();
        BpApp.setIntentClass(i, "EditPayment");
        i.putExtra(BpApp.ns() + ".PaymentId", paymentId);
        i.putExtra(BpApp.ns() + ".EditDate", date);
        return Robolectric.buildActivity(EditPayment.class, i).setup().get();
    }

    /**
     * Looks a category up by exact name in a fresh read and returns null when none matches, which
     * the delete check relies on.
     */
    private static Category named(String name) {
        DBA db = new DBA(BpApp.getContext()).open();
        Category[] all = db.getAllCategories();
        db.close();
        for (Category c : all) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** Opens the grid picker and taps the category. */
    private static void pickCategory(EditPayment edit, String name) {
        // The click shows the picker as a dialog fragment. Idling the main looper lets the
        // fragment transaction run before it is looked up.
        edit.findViewById(R.id.edit_categories).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("categories_dialog");
        RecyclerView rv = picker.getDialog().findViewById(R.id.frag_categories_recycler_view);
        // Taps each grid item in turn until the editor's category label shows the wanted name.
        // Fails if no item does.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TestData.clickItem(rv, i);
            if (((TextView) edit.findViewById(R.id.edit_category_txt_name)).getText().toString().equals(name)) {
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }

    @Test
    public void newOneOffAndMonthlyPaymentsAreStored() {
        // The amount is typed as positive. Saving with Food stores -25.5, while Salary keeps 1000
        // positive, so the sign follows the category type.
        EditPayment edit = open(-1, TestData.day(3));
        ((EditText) edit.findViewById(R.id.edit_txt_amount)).setText("25.5");
        ((EditText) edit.findViewById(R.id.edit_txt_name)).setText("Lunch");
        pickCategory(edit, "Food");
        Shadows.shadowOf(edit).clickMenuItem(R.id.edit_menu_save);
        assertTrue(edit.isFinishing());

        EditPayment edit2 = open(-1, TestData.day(1));
        ((EditText) edit2.findViewById(R.id.edit_txt_amount)).setText("1000");
        ((EditText) edit2.findViewById(R.id.edit_txt_name)).setText("Pay");
        pickCategory(edit2, "Salary");
        ((Spinner) edit2.findViewById(R.id.edit_spin_period)).setSelection(5);
        // Lets the selection handler run before the end date field is used.
        ShadowLooper.idleMainLooper();
        ((android.support.design.widget.TextInputLayout) edit2.findViewById(R.id.edit_txt_enddate)).getEditText().requestFocus();
        TestData.pickDate(TestData.day(100));
        Shadows.shadowOf(edit2).clickMenuItem(R.id.edit_menu_save);

        DBA db = new DBA(BpApp.getContext()).open();
        Payment[] payments = db.getAllPaymentsSortByDate();
        db.close();
        Payment lunch = TestData.byAmount(payments, -25.5);
        assertEquals(0, lunch.period);
        assertEquals(TestData.day(3), lunch.startdate);
        assertEquals(lunch.startdate, lunch.enddate);
        assertEquals(named("Food").id, lunch.categoryId);
        assertEquals(account.id, lunch.accountid);
        Payment pay = TestData.byAmount(payments, 1000);
        assertEquals(4, pay.period);
        assertEquals(TestData.day(1), pay.startdate);
        assertEquals(TestData.day(100), pay.enddate);
        assertEquals(named("Salary").id, pay.categoryId);
        // The weekday is stored as the Calendar day of the week of the start date.
        assertEquals(TimeCounter.intToCalendar(java.util.Calendar.getInstance(), pay.startdate).get(java.util.Calendar.DAY_OF_WEEK), pay.weekday);
    }

    @Test
    public void editingShowsAndChangesThePayment() {
        Payment p = TestData.payment(account, -40, TestData.day(2), TimeCounter.maxDate, 3);
        EditPayment edit = open(p.id, 0);
        // A stored -40 shows as the plain absolute value 40, and period 3 shows as Weekly.
        assertEquals("40", ((EditText) edit.findViewById(R.id.edit_txt_amount)).getText().toString());
        assertEquals("Weekly", ((Spinner) edit.findViewById(R.id.edit_spin_period)).getSelectedItem().toString());
        ((EditText) edit.findViewById(R.id.edit_txt_amount)).setText("45");
        Shadows.shadowOf(edit).clickMenuItem(R.id.edit_menu_save);
        DBA db = new DBA(BpApp.getContext()).open();
        Payment changed = db.getPayment(p.id);
        db.close();
        // Changing the amount to 45 keeps the sign, the period and the open end date.
        assertEquals(-45, changed.amount, 0);
        assertEquals(3, changed.period);
        assertEquals(TimeCounter.maxDate, changed.enddate);
    }

    @Test
    public void emptyOrZeroAmountIsRefused() {
        EditPayment edit = open(-1, 0);
        // An empty amount does not save. A zero amount is refused as well and shows the no-amount
        // toast, and nothing is stored in either case.
        Shadows.shadowOf(edit).clickMenuItem(R.id.edit_menu_save);
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.edit_txt_amount)).setText("0");
        Shadows.shadowOf(edit).clickMenuItem(R.id.edit_menu_save);
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.toast_no_amount), ShadowToast.getTextOfLatestToast());
        DBA db = new DBA(BpApp.getContext()).open();
        assertEquals(0, db.getAllPaymentsSortByDate().length);
        db.close();
    }

    @Test
    public void oneAccountOffersToAddAnother() {
        EditPayment edit = open(-1, 0);
        Spinner spin = edit.findViewById(R.id.edit_spin_account);
        // Touching the account spinner while only one account exists brings up a prompt to add
        // one. Confirming it opens the account dialog.
        spin.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog accountDialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) accountDialog.findViewById(R.id.dlg_account_name)).setText("Card");
        accountDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new account is added to the spinner and selected. Its item text starts with the
        // account name followed by a space.
        assertEquals(2, spin.getAdapter().getCount());
        assertEquals("Card", ((ru.alrolor.bp.data.SpinnerModel) spin.getSelectedItem()).toString().split(" ")[0]);
    }

    @Test
    public void categoriesListEditAddAndDelete() {
        ActivityController<Categories> controller = Robolectric.buildActivity(Categories.class).setup();
        Categories categories = controller.get();
        android.support.v4.view.ViewPager pager = categories.findViewById(R.id.pager);
        // Two pages, with expense categories first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(categories.getString(R.string.stats_spent), pager.getAdapter().getPageTitle(0));
        RecyclerView expenses = pager.getChildAt(0).findViewById(R.id.frag_categories_recycler_view);
        // The default categories include 11 expense categories.
        assertEquals(11, expenses.getAdapter().getItemCount());
        TestData.clickItem(expenses, 0);
        // Tapping a category starts EditCategory with that category's id as an extra.
        Intent editIntent = Shadows.shadowOf(categories).getNextStartedActivity();
        Category food = named("Food");
        assertEquals(food.id, editIntent.getLongExtra(BpApp.ns() + ".CategoryId", -1));

        EditCategory edit = Robolectric.buildActivity(EditCategory.class, editIntent).setup().get();
        assertEquals("Food", ((EditText) edit.findViewById(R.id.edit_category_txt_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_category_txt_name)).setText("Groceries");
        // Grid position 3 stores the colour bp_color_11, and icon position 5 stores icon 22, as
        // checked below.
        TestData.clickItem((RecyclerView) edit.findViewById(R.id.edit_category_rv_colors), 3);
        TestData.clickItem((RecyclerView) edit.findViewById(R.id.edit_category_rv_icons), 5);
        Shadows.shadowOf(edit).clickMenuItem(R.id.edit_category_menu_save);
        assertTrue(edit.isFinishing());
        Category groceries = named("Groceries");
        // Renaming updates the same row and keeps its id.
        assertEquals(food.id, groceries.id);
        assertEquals(22, groceries.icon);
        assertEquals(Converter.colorToString(android.support.v4.content.ContextCompat.getColor(edit, R.color.bp_color_11)), groceries.color);
        // Pausing and resuming the list reloads it, so it shows the new name.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Groceries", ((TextView) expenses.getChildAt(0).findViewById(R.id.category_txt_name)).getText().toString());

        Shadows.shadowOf(categories).clickMenuItem(R.id.categories_menu_add);
        EditCategory add = Robolectric.buildActivity(EditCategory.class, Shadows.shadowOf(categories).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.edit_category_txt_name)).setText("Books");
        // Marks the new category as income, and it is stored with index 3.
        add.findViewById(R.id.edit_category_radio_income).performClick();
        Shadows.shadowOf(add).clickMenuItem(R.id.edit_category_menu_save);
        Category books = named("Books");
        assertFalse(books.isExpense);
        assertEquals(3, books.index);

        Payment p = TestData.payment(account, 5, TestData.day(0), TestData.day(0), 0);
        p.categoryId = books.id;
        DBA db = new DBA(BpApp.getContext()).open();
        db.updatePayment(p, false);
        db.close();
        Intent i = new Intent();
        i.putExtra(BpApp.ns() + ".CategoryId", books.id);
        EditCategory del = Robolectric.buildActivity(EditCategory.class, i).setup().get();
        // Deleting asks for confirmation. Once confirmed, the category is gone and payments that
        // used it get category -1.
        Shadows.shadowOf(del).clickMenuItem(R.id.edit_category_menu_delete);
        TestData.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(del.isFinishing());
        assertNull(named("Books"));
        db.open();
        assertEquals(-1, db.getPayment(p.id).categoryId);
        db.close();
    }
}
