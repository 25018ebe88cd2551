/*
 * Robolectric tests that drive the Accounts activity through its menu, list item clicks and
 * dialogs, then check the stored accounts and payments through DBA and the MainAccounts setting.
 * Each test builds its data with TestData helpers before opening the activity, because the list is
 * filled by a load that runs when the activity starts. The last two tests show that a second
 * account is the limit without the paid state.
 */
package ru.alrolor.bp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import ru.alrolor.bp.activities.Accounts;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;

/** Accounts, the unpaid state and its limits. */
public class AccountsTest extends AppTest {

    private static Accounts open() {
        Accounts a = Robolectric.buildActivity(Accounts.class).setup().get();
        // The adapter is attached only once the account load has finished, so the test waits for
        // it before touching the list.
        TestData.waitFor(() -> ((RecyclerView) a.findViewById(R.id.accounts_recycler_view)).getAdapter() != null);
        return a;
    }

    private static RecyclerView list(Accounts a) {
        return a.findViewById(R.id.accounts_recycler_view);
    }

    @Test
    public void listAddEditAndDeleteAccounts() {
        Account cash = TestData.account("Cash", "USD");
        // A past income of 250 and a future expense of 50; the shown balance of 250 proves that
        // only payments up to today count.
        TestData.payment(cash, 250, TestData.day(-1), TestData.day(-1), 0);
        TestData.payment(cash, -50, TestData.day(5), TestData.day(5), 0);
        Accounts a = open();
        RecyclerView rv = list(a);
        TestData.clickItem(rv, 0);
        assertEquals("Cash", ((TextView) rv.getChildAt(0).findViewById(R.id.accounts_item_name)).getText().toString());
        assertEquals(BpApp.formatCurrency(250, "USD", false), ((TextView) rv.getChildAt(0).findViewById(R.id.accounts_item_balance)).getText().toString());
        // With a single account, the item dialog offers one choice. With two accounts, choice 0
        // edits and choice 1 deletes, as used further down.
        assertEquals(1, TestData.dialog().getListView().getCount());
        TestData.dialog().dismiss();

        Shadows.shadowOf(a).clickMenuItem(R.id.accounts_menu_add);
        // Confirming with the name left empty adds nothing, so the count stays 1.
        TestData.press(BUTTON_POSITIVE);
        assertEquals(1, rv.getAdapter().getItemCount());
        Shadows.shadowOf(a).clickMenuItem(R.id.accounts_menu_add);
        ((EditText) TestData.dialog().findViewById(R.id.dlg_account_name)).setText("Savings");
        ((Spinner) TestData.dialog().findViewById(R.id.dlg_account_currency)).setSelection(1);
        TestData.press(BUTTON_POSITIVE);
        TestData.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        DBA db = new DBA(BpApp.getContext()).open();
        Account savings = db.getAllAccounts()[1];
        db.close();
        assertEquals("EUR", savings.currency);
        // Adding an account also appends its id to MainAccounts.
        assertEquals(2, BpApp.getSettings().MainAccounts.length);

        TestData.clickItem(rv, 1);
        TestData.choose(0);
        ((EditText) TestData.dialog().findViewById(R.id.dlg_account_name)).setText("Reserve");
        TestData.press(BUTTON_POSITIVE);
        db.open();
        assertEquals("Reserve", db.getAccount(savings.id).name);
        db.close();

        TestData.clickItem(rv, 0);
        TestData.choose(1);
        // Deleting an account that has payments warns first, and confirming removes its payments
        // as well. Its id leaves MainAccounts, so the remaining account moves to the first slot.
        assertTrue(((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString().contains("has payments"));
        TestData.press(BUTTON_POSITIVE);
        TestData.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        db.open();
        assertEquals(0, db.getPaymentsForAccount(cash.id).length);
        db.close();
        assertEquals(savings.id, BpApp.getSettings().MainAccounts[0]);
        assertEquals(1, BpApp.getSettings().MainAccounts.length);
    }

    @Test
    public void unpaidLimitAsksForPurchaseThatFails() {
        // Two accounts already exist, so the add action below shows the purchase prompt instead of
        // the account dialog.
        TestData.account("Cash", "USD");
        TestData.account("Card", "USD");
        Accounts a = open();
        Shadows.shadowOf(a).clickMenuItem(R.id.accounts_menu_add);
        assertEquals(a.getString(R.string.pro_dialog2), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());
        TestData.press(BUTTON_POSITIVE);
        // The purchase answer arrives later, so the test waits for its toast. The paid state stays
        // off.
        TestData.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.toast_purchase_error), ShadowToast.getTextOfLatestToast());
        assertFalse(BpApp.pro());
    }

    @Test
    public void proLiftsTheAccountLimit() {
        TestData.account("Cash", "USD");
        TestData.account("Card", "USD");
        Accounts a = open();
        // After the billing stand-in has answered unpaid, the test sets the purchase.
        BpApp.getSettings().setPro(true);
        // With the paid state set, the same add action opens the account dialog.
        Shadows.shadowOf(a).clickMenuItem(R.id.accounts_menu_add);
        assertTrue(TestData.dialog().findViewById(R.id.dlg_account_name) != null);
    }
}
