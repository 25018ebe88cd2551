/*
 * Covers the first launch and the first-start wizard. On a fresh install, Main started from the
 * launcher intent is expected to redirect to Start, create the categories and record the installed
 * version. The wizard tests fill the Start screen's fields, press its buttons, then open the
 * database to check the account, payments and currency it saved.
 */
package ru.alrolor.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import ru.alrolor.bp.activities.Main;
import ru.alrolor.bp.activities.Start;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;

/** The app's start and the first-start wizard. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallGoesFromMainToStart() {
        // Starts Main with the same intent the launcher uses, on an empty database.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof BpApp);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Start.class.getName(), next.getComponent().getClassName());
        assertTrue(BpApp.getSettings().CategoriesCreated);
        // The first launch is expected to store 57 as the installed version.
        assertEquals(57, BpApp.getSettings().InstalledVersion);
    }

    @Test
    public void wizardCreatesAccountCorrectionAndPayments() {
        Start start = TestData.launchMainThenStart();
        Spinner currency = start.findViewById(R.id.start_currency);
        // Position 1 of the currency list is expected to be EUR, as the assertions below check.
        currency.setSelection(1);
        ((EditText) start.findViewById(R.id.start_amount)).setText("1500");
        start.findViewById(R.id.start_btn_next1).performClick();
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_second).getVisibility());
        ((EditText) start.findViewById(R.id.start_am1)).setText("3000");
        ((EditText) start.findViewById(R.id.start_am2)).setText("200");
        // The second page's two amounts become a recurring income of 3000 and an expense stored as
        // -200, although 200 was typed.
        start.findViewById(R.id.start_btn_next2).performClick();

        DBA db = new DBA(BpApp.getContext()).open();
        Account[] accounts = db.getAllAccounts();
        assertEquals(1, accounts.length);
        assertEquals("EUR", accounts[0].currency);
        assertEquals("EUR", BpApp.getSettings().getCurrency());
        assertEquals(accounts[0].id, BpApp.getSettings().MainAccounts[0]);
        Payment[] payments = db.getAllPaymentsSortByDate();
        db.close();
        assertEquals(3, payments.length);
        // Sorting by date puts today's starting-balance payment first.
        assertEquals(1500, payments[0].amount, 0);
        assertEquals(TimeCounter.nowInt(), payments[0].startdate);
        Payment salary = TestData.byAmount(payments, 3000);
        assertEquals(4, salary.period);
        assertEquals(10, TestData.category(salary).icon);
        Payment food = TestData.byAmount(payments, -200);
        assertEquals(3, food.period);
        assertEquals(20, TestData.category(food).icon);
    }

    @Test
    @Config(qualifiers = "en")
    public void languageWithoutCountryOpensTheWizard() {
        Start start = TestData.launchMainThenStart();
        // With a language but no country, the wizard still opens, and the currency list stays at
        // position 0.
        assertEquals(0, ((Spinner) start.findViewById(R.id.start_currency)).getSelectedItemPosition());
    }

    @Test
    public void emptyAmountCreatesNoCorrection() {
        Start start = TestData.launchMainThenStart();
        // With no amount entered, the first page creates the account and no payment at all.
        start.findViewById(R.id.start_btn_next1).performClick();
        DBA db = new DBA(BpApp.getContext()).open();
        assertEquals(1, db.getAllAccounts().length);
        assertEquals(0, db.getAllPaymentsSortByDate().length);
        db.close();
    }
}
