package ru.alrolor.bp;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import ru.alrolor.bp.activities.Main;
import ru.alrolor.bp.activities.Start;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;

/** Data and launches shared by the tests, made through the app's own code. */
public class TestData {
    /** Starts Main from the launcher, as Android does, and the Start screen it sends a new user to. */
    public static Start launchMainThenStart() {
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Start.class, next).setup().get();
    }

    /** Lays the list out and clicks the row at the position, as a tap does. */
    public static void clickItem(android.support.v7.widget.RecyclerView rv, int position) {
        layout(rv);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    public static void layout(android.support.v7.widget.RecyclerView rv) {
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
    }

    /** Sets the date of the date picker dialog shown last and presses OK. */
    public static void pickDate(int date) {
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.updateDate(TimeCounter.dateYear(date), TimeCounter.dateMonth(date), TimeCounter.dateDay(date));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Runs the app's queued background tasks and the main looper until both are idle, as they are
     * by the time a user acts again.
     */
    public static void settle() {
        do {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        } while (AppTest.background.runAll() > 0);
    }

    /** Settles, then checks the condition; while it fails, waits for the app's own threads (backup, restore), 10 s at most. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The alert dialog shown last. */
    public static android.support.v7.app.AlertDialog dialog() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the alert dialog shown last. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    /** Picks an entry of the list in the alert dialog shown last. */
    public static void choose(int position) {
        android.widget.ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    public static Account account(String name, String currency) {
        DBA db = new DBA(BpApp.getContext()).open();
        Account a = new Account();
        a.name = name;
        a.currency = currency;
        a.created = System.currentTimeMillis();
        db.insertAccount(a, false, false);
        db.close();
        BpApp.getSettings().addAccount(a.id);
        if (BpApp.getSettings().getCurrency().equals("-1")) {
            BpApp.getSettings().setCurrency(currency);
        }
        return a;
    }

    public static Payment payment(Account a, double amount, int start, int end, int period) {
        Payment p = new Payment();
        p.accountid = a.id;
        p.currency = a.currency;
        p.amount = amount;
        p.startdate = start;
        p.enddate = end;
        p.period = period;
        p.weekday = TimeCounter.intToCalendar(java.util.Calendar.getInstance(), start).get(java.util.Calendar.DAY_OF_WEEK);
        p.name = "p" + amount;
        DBA db = new DBA(BpApp.getContext()).open();
        db.insertPayment(p, false, false);
        db.close();
        return p;
    }

    public static Payment byAmount(Payment[] payments, double amount) {
        for (Payment p : payments) {
            if (p.amount == amount) {
                return p;
            }
        }
        throw new AssertionError("no payment of " + amount);
    }

    public static Category category(Payment p) {
        DBA db = new DBA(BpApp.getContext()).open();
        for (Category c : db.getAllCategories()) {
            if (c.id == p.categoryId) {
                db.close();
                return c;
            }
        }
        db.close();
        throw new AssertionError("no category " + p.categoryId);
    }

    /** Today moved by whole days, as a TimeCounter date. */
    public static int day(int offset) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, offset);
        return TimeCounter.calendarToInt(c);
    }
}
