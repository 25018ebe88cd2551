package ru.alrolor.bp;

import java.util.Calendar;
import java.util.HashMap;

import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.ExchangeRate;
import ru.alrolor.bp.data.Payment;

/** Balances and sums of payments, counted day by day as the calendar counts them. */
public class BalanceCounter {
    private static HashMap<String, Double> rates = null;

    public static synchronized void dropRates() {
        rates = null;
    }

    /** Multiplier from one currency into another: 1 for the same one, 0 when a rate is missing. */
    public static synchronized double rate(String from, String to) {
        if (from.equalsIgnoreCase(to)) {
            return 1;
        }
        if (rates == null) {
            rates = new HashMap<>();
            DBA db = new DBA(BpApp.getContext());
            db.open();
            for (ExchangeRate r : db.getAllRates()) {
                rates.put(r.currency.toUpperCase(), r.rate);
            }
            db.close();
        }
        Double rf = rates.get(from.toUpperCase());
        Double rt = rates.get(to.toUpperCase());
        if (rf == null || rt == null || rf == 0) {
            return 0;
        }
        return rt / rf;
    }

    /** Balance at the end of the date: every occurrence up to it, inclusive. */
    public static double countPaymentsForDate(Payment[] payments, int date, String currency, boolean convert) {
        return countPayments(payments, 0, date, currency, convert, true, -1);
    }

    public static double countPaymentsForDate(Payment[] payments, int date, String currency, long accountId, boolean convert) {
        return countPayments(payments, 0, date, currency, convert, true, accountId);
    }

    /** Sum of the occurrences from one date to another, inclusive, in the currency. */
    public static double countPayments(Payment[] payments, int from, int to, String currency, boolean convert, boolean checkParts) {
        return countPayments(payments, from, to, currency, convert, checkParts, -1);
    }

    private static double countPayments(Payment[] payments, int from, int to, String currency, boolean convert, boolean checkParts, long accountId) {
        double sum = 0;
        for (Payment p : payments) {
            if (accountId != -1 && p.accountid != accountId) {
                continue;
            }
            double r = 1;
            if (!p.currency.equalsIgnoreCase(currency)) {
                r = convert ? rate(p.currency, currency) : 0;
                if (r == 0) {
                    continue;
                }
            }
            sum += countPayment(p, from, to, checkParts) * r;
        }
        return sum;
    }

    /** Sum of one payment's occurrences from min to max, inclusive, in its own currency. */
    public static double countPayment(Payment p, int min, int max) {
        return countPayment(p, min, max, true);
    }

    private static double countPayment(Payment p, int min, int max, boolean checkParts) {
        int start = Math.max(min, p.startdate);
        int end = Math.min(max, p.period < 2 ? p.startdate : p.enddate);
        if (start > end) {
            return 0;
        }
        double sum = 0;
        Calendar c = TimeCounter.intToCalendar(Calendar.getInstance(), start);
        for (int d = start; d <= end; c.add(Calendar.DATE, 1), d = TimeCounter.calendarToInt(c)) {
            sum += TimeCounter.checkPaymentOnDate(p, d, c.get(Calendar.DAY_OF_WEEK), c.getActualMaximum(Calendar.DAY_OF_MONTH), checkParts);
        }
        return sum;
    }

    /** The account's balance at the end of the date, in its currency; a null db opens its own. */
    public static double accountBalance(Account acc, int date, DBA db) {
        DBA dba = db == null ? new DBA(BpApp.getContext()).open() : db;
        Payment[] payments = dba.getPaymentsForAccount(acc.id);
        if (db == null) {
            dba.close();
        }
        return countPaymentsForDate(payments, date, acc.currency, acc.id, true);
    }
}
