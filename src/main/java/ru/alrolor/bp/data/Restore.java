/*
 * Turns backup rows, already split into fields, into accounts, categories and payments. Each
 * parser takes its rows from section, which finds the section's name row, skips the column row
 * after it and stops at the next section name. Payments need the parsed accounts, because a
 * payment's currency comes from the account with the same id. Malformed numbers, dates, periods
 * and short rows throw FormatException instead of being skipped.
 */
package ru.alrolor.bp.data;

import android.nfc.FormatException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ru.alrolor.bp.NumHelper;
import ru.alrolor.bp.TimeCounter;

/** Reads the rows of a backup file that Backup.performBackup wrote, version 2. */
public class Restore {
    /**
     * The index is the period code stored on Payment: "once" is 0, "daily" 2, "monthly" 4; index 1
     * has an empty name, so no row maps to it.
     */
    private static final String[] PERIODS = {"once", "", "daily", "weekly", "monthly", "year", "2 weeks", "4 weeks", "2 months", "3 months", "6 months"};

    /** The reader of that file version, or null when the version can't be read. */
    public static Restore create(int version) {
        return version == 2 ? new Restore() : null;
    }

    public Account[] parseAccounts(ArrayList<String[]> rows) throws FormatException {
        ArrayList<Account> result = new ArrayList<>();
        for (String[] r : section(rows, "accounts", 5)) {
            Account a = new Account();
            a.id = parseLong(r[0]);
            a.name = r[1];
            a.currency = r[2];
            // created is midnight, local time, of the parsed date, in milliseconds.
            a.created = parseDate(r[3]).getTimeInMillis();
            a.sId = r[4];
            // index follows file order: the first account gets 0, the second 1.
            a.index = result.size();
            result.add(a);
        }
        return result.toArray(new Account[0]);
    }

    public Category[] parseCategories(ArrayList<String[]> rows) throws FormatException {
        ArrayList<Category> result = new ArrayList<>();
        for (String[] r : section(rows, "categories", 7)) {
            Category c = new Category();
            c.id = parseLong(r[0]);
            // Any value other than "exp" makes an income category.
            c.isExpense = r[1].equals("exp");
            c.index = (int) parseLong(r[2]);
            c.name = r[3];
            c.color = r[4];
            c.icon = (int) parseLong(r[5]);
            c.sId = r[6];
            result.add(c);
        }
        return result.toArray(new Category[0]);
    }

    public Payment[] parsePayments(ArrayList<String[]> rows, Account[] accounts) throws FormatException {
        ArrayList<Payment> result = new ArrayList<>();
        Payment p = null;
        for (String[] r : section(rows, "payments", 4)) {
            // A row whose first field is "*" is a part of the payment read just before it: for a
            // one-time payment (period 0) it only sets isPaid, for a repeating one it is added to
            // partsOLD.
            if (r[0].equals("*")) {
                if (p == null) {
                    throw new FormatException("part without payment");
                }
                Part part = new Part();
                part.amount = parseAmount(r[1]);
                part.date = TimeCounter.calendarToInt(parseDate(r[2]));
                part.paid = r[3].equals("true");
                if (p.period == 0) {
                    p.isPaid = part.paid;
                } else {
                    p.partsOLD.add(part);
                }
                continue;
            }
            // section checks only four fields, enough for a part row; a payment row needs nine.
            if (r.length < 9) {
                throw new FormatException("payment row too short");
            }
            p = new Payment();
            p.accountid = parseLong(r[0]);
            // The currency stays unset when no account has this id; if ids repeat, the last match
            // wins.
            for (Account a : accounts) {
                if (a.id == p.accountid) {
                    p.currency = a.currency;
                }
            }
            p.amount = parseAmount(r[1]);
            Calendar start = parseDate(r[2]);
            p.startdate = TimeCounter.calendarToInt(start);
            p.weekday = start.get(Calendar.DAY_OF_WEEK);
            // "none" means no end date and maps to TimeCounter.maxDate.
            p.enddate = r[3].equals("none") ? TimeCounter.maxDate : TimeCounter.calendarToInt(parseDate(r[3]));
            p.period = -1;
            // Each name is compared, so "weekly" sets period 3; an unknown name leaves -1 and
            // throws below.
            for (int i = 0; i < PERIODS.length; i++) {
                if (!PERIODS[i].isEmpty() && PERIODS[i].equals(r[4])) {
                    p.period = i;
                }
            }
            if (p.period == -1) {
                throw new FormatException("unknown period " + r[4]);
            }
            p.name = r[5];
            p.toAccountId = parseLong(r[6]);
            p.categoryId = parseLong(r[7]);
            p.sId = r[8];
            // Each payment gets a new list for the part rows that follow it.
            p.partsOLD = new ArrayList<>();
            result.add(p);
        }
        return result.toArray(new Payment[0]);
    }

    /** The data rows under the section's name and its column row, up to the next section. */
    private static ArrayList<String[]> section(ArrayList<String[]> rows, String name, int minFields) throws FormatException {
        ArrayList<String[]> result = new ArrayList<>();
        int i = 0;
        // The name row is matched by its trimmed first field; it must have at least one row after
        // it, the column row, or the section counts as missing, so a name on the last row throws
        // just like an absent one.
        while (i < rows.size() && !rows.get(i)[0].trim().equals(name)) {
            i++;
        }
        if (i + 1 >= rows.size()) {
            throw new FormatException("no " + name + " section");
        }
        // Adding 2 skips the name row and the column row; a section with only these two rows
        // returns an empty list.
        for (i += 2; i < rows.size(); i++) {
            String first = rows.get(i)[0].trim();
            // A section ends at the next section name in any order, or at the end of the rows.
            if (first.equals("accounts") || first.equals("categories") || first.equals("payments")) {
                break;
            }
            // Rows shorter than minFields throw, so a three-field row under accounts fails the
            // whole parse.
            if (rows.get(i).length < minFields) {
                throw new FormatException("short row in " + name);
            }
            result.add(rows.get(i));
        }
        return result;
    }

    private static long parseLong(String s) throws FormatException {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            // The message is the text that failed to parse.
            throw new FormatException(s);
        }
    }

    private static double parseAmount(String s) throws FormatException {
        if (!NumHelper.checkIfNumber(s)) {
            throw new FormatException(s);
        }
        return NumHelper.strToDouble(s);
    }

    private static Calendar parseDate(String s) throws FormatException {
        // Strict parsing rejects a day that does not exist, such as day 31 of a 30-day month,
        // instead of rolling it into the next month.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        format.setLenient(false);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(s.trim()));
        } catch (ParseException e) {
            throw new FormatException(s);
        }
        return c;
    }
}
