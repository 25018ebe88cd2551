/*
 * Round-trip tests for CSV backup and restore. BackupThread and RestoreThread are run directly on
 * the test thread and report through a Handler on the main looper. The test idles that looper so
 * the report lands in last[0], then reads its result. Data is built, backed up, changed and
 * restored, then compared with what was saved. Unreadable or missing files must return an error
 * code and leave the current data untouched.
 */
package ru.alrolor.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.FileWriter;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.util.BackupThread;
import ru.alrolor.bp.util.RestoreThread;

/** Backup to a CSV file and restore from it. */
public class BackupTest extends AppTest {
    /**
     * A one-element array so the anonymous handler can store the last report where the test
     * methods can read it.
     */
    private final Message[] last = new Message[1];
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            last[0] = Message.obtain(msg);
        }
    };

    @Before
    public void setUp() {
        // Every test here reads or writes backup files, so external storage is reported as mounted
        // first.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Calls run() directly, so the restore finishes on this thread. Idling the main looper then
     * delivers its report. The result codes checked below are 0 for success, 1 for a missing file
     * and 2 for an unreadable one.
     */
    private int restore(String name) {
        new RestoreThread(handler, name).run();
        ShadowLooper.idleMainLooper();
        return last[0].getData().getInt("result");
    }

    @Test
    public void backupThenRestoreGivesTheSameData() {
        Account cash = TestData.account("Cash", "USD");
        // The double quotes in this name come back as single quotes after the round trip.
        Account card = TestData.account("Card \"gold\"", "EUR");
        DBA db = new DBA(BpApp.getContext()).open();
        Category food = new Category();
        food.name = "Food";
        food.isExpense = true;
        food.icon = 20;
        food.color = "#ff0000";
        food.index = 1;
        db.insertCategory(food, false, false);
        db.close();
        Payment once = TestData.payment(cash, -12.5, TestData.day(-3), TestData.day(-3), 0);
        once.isPaid = true;
        once.categoryId = food.id;
        // A repeating payment with no end date. The paid part added below overrides its first
        // occurrence with -310.
        Payment rent = TestData.payment(cash, -300, TestData.day(-40), TimeCounter.maxDate, 4);
        Payment transfer = TestData.payment(card, 50, TestData.day(1), TestData.day(1), 0);
        transfer.toAccountId = cash.id;
        // A category of -2 together with a target account is how these tests mark a transfer.
        transfer.categoryId = -2;
        db.open();
        db.updatePayment(once, false);
        db.updatePayment(transfer, false);
        Part part = new Part();
        part.paymentId = rent.id;
        part.amount = -310;
        part.date = rent.startdate;
        part.paid = true;
        db.insertPart(part, false);
        db.close();

        new BackupThread(handler).run();
        ShadowLooper.idleMainLooper();
        String[] files = FileWriter.listBackupFileStrings();
        assertEquals(1, files.length);
        // The backup report carries a path that ends with the file's name.
        assertTrue(last[0].getData().getString("result").endsWith(files[0]));

        db.open();
        // These changes are made after the backup, so a correct restore must bring back the
        // deleted payment and drop the added one, leaving exactly 3 payments.
        db.deletePaymentWithParts(rent, true);
        db.close();
        TestData.payment(cash, 1, TestData.day(0), TestData.day(0), 0);

        assertEquals(0, restore(files[0]));
        db.open();
        Account[] accounts = db.getAllAccounts();
        Payment[] payments = db.getAllPaymentsSortByDate();
        Category[] categories = db.getAllCategories();
        db.close();
        assertEquals(2, accounts.length);
        assertEquals("Card 'gold'", accounts[1].name);
        assertEquals(1, categories.length);
        assertEquals("#ff0000", categories[0].color);
        assertEquals(3, payments.length);
        Payment o = TestData.byAmount(payments, -12.5);
        assertTrue(o.isPaid);
        assertEquals(categories[0].id, o.categoryId);
        // The restored payment keeps the sId it had before the backup.
        assertEquals(once.sId, o.sId);
        Payment r = TestData.byAmount(payments, -300);
        assertEquals(TimeCounter.maxDate, r.enddate);
        assertEquals(4, r.period);
        assertEquals(1, r.cachedParts.length);
        assertEquals(-310, r.cachedParts[0].amount, 0);
        assertTrue(r.cachedParts[0].paid);
        Payment t = TestData.byAmount(payments, 50);
        assertEquals(-2, t.categoryId);
        // Both accounts of the transfer point at the restored accounts by their new ids, and the
        // transfer takes the EUR currency of its source account.
        assertEquals(accounts[0].id, t.toAccountId);
        assertEquals(accounts[1].id, t.accountid);
        assertEquals("EUR", t.currency);
        assertEquals(2, BpApp.getSettings().MainAccounts.length);
    }

    /**
     * Inserts a category of the given type and position with a fixed colour and returns it.
     */
    private static Category category(String name, boolean expense, int index) {
        Category c = new Category();
        c.name = name;
        c.isExpense = expense;
        c.index = index;
        c.color = "#00ff00";
        DBA db = new DBA(BpApp.getContext()).open();
        db.insertCategory(c, false, false);
        db.close();
        return c;
    }

    @Test
    public void ownCategoriesAndTransferTargetsComeBackAsTheyWere() {
        // Listed out of id order, so an id already turned into a position equals a later id.
        Account first = TestData.account("First", "USD");
        Account second = TestData.account("Second", "USD");
        Account third = TestData.account("Third", "USD");
        // The list positions run opposite to the order of creation, so First sits at position 2,
        // Second at 1 and Third at 0.
        first.index = 2;
        third.index = 0;
        second.index = 1;
        DBA db = new DBA(BpApp.getContext()).open();
        db.updateAccount(first, false);
        db.updateAccount(second, false);
        db.updateAccount(third, false);
        db.close();
        category("Food", true, 1);
        category("Home", true, 2);
        category("Salary", false, 1);
        // Each type has positions 1 and 2, so the positions of income and expense categories
        // overlap.
        Category gifts = category("Gifts received", false, 2);
        Payment gift = TestData.payment(first, 70, TestData.day(0), TestData.day(0), 0);
        gift.categoryId = gifts.id;
        Payment transfer = TestData.payment(first, 5, TestData.day(0), TestData.day(0), 0);
        transfer.toAccountId = second.id;
        transfer.categoryId = -2;
        db.open();
        db.updatePayment(gift, false);
        db.updatePayment(transfer, false);
        db.close();

        new BackupThread(handler).run();
        ShadowLooper.idleMainLooper();
        assertEquals(0, restore(FileWriter.listBackupFileStrings()[0]));
        db.open();
        Payment[] payments = db.getAllPaymentsSortByDate();
        // The transfer still points at Second and the gift still has its own category, even though
        // ids and positions collide.
        assertEquals("Second", db.getAccount(TestData.byAmount(payments, 5).toAccountId).name);
        db.close();
        assertEquals("Gifts received", TestData.category(TestData.byAmount(payments, 70)).name);
    }

    @Test
    public void unreadableFilesLeaveTheDataAsItWas() throws Exception {
        Account cash = TestData.account("Cash", "USD");
        TestData.payment(cash, -3, TestData.day(0), TestData.day(0), 0);
        // The file has a backup-style name and header but stops after the accounts section, which
        // gives result 2.
        File f = new File(FileWriter.prepareDirectory(), "backup_2024_1_1_10_00_00.csv");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("Budget Planner backup,Version: 7,01-01-2024\r\naccounts\r\n".getBytes());
        }
        assertEquals(2, restore(f.getName()));
        // A CSV file with unrelated content also gives result 2.
        File list = new File(FileWriter.prepareDirectory(), "backup_2020_1_1_00_00_00.csv");
        try (FileOutputStream out = new FileOutputStream(list)) {
            out.write("Milk,2\r\nBread,1\r\n".getBytes());
        }
        assertEquals(2, restore(list.getName()));
        assertEquals(1, restore("backup_missing.csv"));
        DBA db = new DBA(BpApp.getContext()).open();
        // After the three failed restores, the single account, its payment and MainAccounts are
        // unchanged.
        assertEquals(1, db.getAllAccounts().length);
        assertEquals(1, db.getAllPaymentsSortByDate().length);
        db.close();
        assertEquals(cash.id, BpApp.getSettings().MainAccounts[0]);
    }
}
