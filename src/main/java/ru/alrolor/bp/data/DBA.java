/*
 * Stores and queries the budget data (payments, their dated parts, accounts, categories and
 * currency rates) in one SQLite database reached through the nested SQLiteOpenHelper, which builds
 * the schema on first use and upgrades it step by step. open must be called before any other
 * instance method, because it assigns the db handle that they all share. Rows are usually removed
 * softly by setting status to 0 and refreshing modified, and most reads skip such rows. Each row
 * also carries an sid and a modified time, which the batch methods use to match rows received from
 * sync to local ids. Payments whose period is above zero are returned with their live parts
 * already loaded into cachedParts.
 */
package ru.alrolor.bp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;

/**
 * Each instance owns one helper and one database handle. Every method that reads or writes uses
 * db, which stays null until open has run.
 */
public class DBA {

    /**
     * These are column-name constants. Several tables reuse the same names, such as _id, _status
     * and _modified, so each constant only has meaning together with its table.
     */
    public static final String tbl_payments = "_payments";
    public static final String payments_id = "_id";
    public static final String payments_amount = "_amount";
    /**
     * valuesPayment always writes 0 to iamount and empty strings to tags, parts and paid. These
     * columns stay in the schema only so that the not-null constraints are met.
     */
    public static final String payments_iamount = "_iamount";
    public static final String payments_icur = "_icur";
    public static final String payments_startdate = "_startdate";
    public static final String payments_enddate = "_enddate";
    public static final String payments_period = "_period";
    public static final String payments_weekday = "_weekday";
    public static final String payments_name = "_name";
    public static final String payments_tags = "_tags";
    public static final String payments_parts = "_parts";
    public static final String payments_accountid = "_accountid";
    public static final String payments_paid = "_paid";
    public static final String payments_toaccountid = "_toaccountid";
    public static final String payments_sid = "_sid";
    public static final String payments_modified = "_modified";
    /**
     * A status of 1 is the default for a live row and 0 marks a soft-deleted one. The list queries
     * filter on either status > 0 or status = 1.
     */
    public static final String payments_status = "_status";
    public static final String payments_ispaid = "_ispaid";
    /**
     * The default of -1 means the payment has no category. The sync path can also store -2, copied
     * straight from an incoming category sid of "-2".
     */
    public static final String payments_categoryid = "_categoryid";

    public static final String tbl_accounts = "_accounts";
    public static final String accounts_id = "_id";
    public static final String accounts_name = "_name";
    public static final String accounts_currency = "_currency";
    public static final String accounts_created = "_created";
    public static final String accounts_sid = "_sid";
    public static final String accounts_modified = "_modified";
    public static final String accounts_status = "_status";
    /**
     * The account index sets the display order. getAllAccounts sorts by it, and
     * mergeAccountsAndCategories and onUpgrade renumber it from 0.
     */
    public static final String accounts_index = "_index";

    public static final String tbl_rates = "_rates";
    public static final String rates_cur = "_cur";
    public static final String rates_rate = "_rate";

    /**
     * The parts table has the same text as the payments_parts column name, but it is a separate
     * table keyed by payment id plus date.
     */
    public static final String tbl_parts = "_parts";
    public static final String part_paymentid = "_paymentid";
    public static final String part_amount = "_amount";
    public static final String part_date = "_date";
    public static final String part_paid = "_paid";
    public static final String part_modified = "_modified";
    public static final String part_status = "_status";

    public static final String tbl_categories = "_categories";
    public static final String categories_id = "_id";
    public static final String categories_sid = "_sid";
    public static final String categories_modified = "_modified";
    public static final String categories_status = "_status";
    public static final String categories_index = "_index";
    public static final String categories_name = "_name";
    public static final String categories_icon = "_icon";
    public static final String categories_color = "_color";
    public static final String categories_isexpense = "_isexpense";

    /**
     * The lock is static, so it is shared by every DBA instance. It serializes the first
     * getWritableDatabase call, which is the call that may create or upgrade the file.
     */
    private static final Object sync = new Object();

    private static final String db_name = "budgetplanner";
    /**
     * When an existing database has a lower version, onUpgrade runs once with the old and the new
     * version numbers. A fresh install goes straight to onCreate with this schema.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * This is the full current payments schema, used only for new installs. onUpgrade adds the
     * same columns one at a time, so both paths end with the same columns and defaults.
     */
    private static final String PAYMENTS_CREATE = "create table " + tbl_payments + " ("
            + payments_id + " integer primary key autoincrement, "
            + payments_amount + " real not null, "
            + payments_iamount + " real not null, "
            + payments_icur + " text not null, "
            + payments_startdate + " integer not null, "
            + payments_enddate + " integer not null, "
            + payments_period + " integer not null, "
            + payments_weekday + " integer not null, "
            + payments_name + " text not null, "
            + payments_tags + " text not null, "
            + payments_parts + " text not null, "
            + payments_accountid + " integer not null default -1, "
            + payments_paid + " text not null, "
            + payments_toaccountid + " integer not null default -1, "
            + payments_sid + " text not null default '', "
            + payments_modified + " integer not null default 0, "
            + payments_status + " integer not null default 1, "
            + payments_ispaid + " integer not null default 0, "
            + payments_categoryid + " integer not null default -1);";
    /**
     * Every payment query selects this list, so the cursor passed to Payment.fromCursor always has
     * these columns in this order.
     */
    private static final String PAYMENTS_PROJECTION = " " + payments_id + ","
            + payments_amount + ","
            + payments_iamount + ","
            + payments_icur + ","
            + payments_startdate + ","
            + payments_enddate + ","
            + payments_period + ","
            + payments_weekday + ","
            + payments_name + ","
            + payments_tags + ","
            + payments_parts + ","
            + payments_accountid + ","
            + payments_paid + ","
            + payments_toaccountid + ","
            + payments_sid + ","
            + payments_modified + ","
            + payments_status + ","
            + payments_ispaid + ","
            + payments_categoryid;

    private static final String ACCOUNTS_CREATE = "create table " + tbl_accounts + " ("
            + accounts_id + " integer primary key autoincrement, "
            + accounts_name + " text not null, "
            + accounts_currency + " text not null, "
            + accounts_created + " integer not null, "
            + accounts_sid + " text not null default '', "
            + accounts_modified + " integer not null default 0, "
            + accounts_status + " integer not null default 1, "
            + accounts_index + " integer not null default 0);";
    private static final String ACCOUNTS_PROJECTION = " " + accounts_id + ","
            + accounts_name + ","
            + accounts_currency + ","
            + accounts_created + ","
            + accounts_sid + ","
            + accounts_modified + ","
            + accounts_status + ","
            + accounts_index;

    private static final String RATES_CREATE = "create table " + tbl_rates + " ("
            + rates_cur + " text not null, "
            + rates_rate + " real not null);";
    private static final String RATES_PROJECTION = " " + rates_cur + ","
            + rates_rate;

    /**
     * The composite primary key allows one part per payment per date. Inserting a second part for
     * the same pair fails, which is why insertPart deletes first.
     */
    private static final String PARTS_CREATE = "create table " + tbl_parts + " ("
            + part_paymentid + " integer not null, "
            + part_amount + " real not null, "
            + part_date + " integer not null, "
            + part_paid + " integer not null, "
            + part_modified + " integer not null, "
            + part_status + " integer not null default 1, "
            + "PRIMARY KEY (" + part_paymentid + ", " + part_date + "));";
    private static final String PARTS_PROJECTION = " " + part_paymentid + ","
            + part_amount + ","
            + part_date + ","
            + part_paid + ","
            + part_modified + ","
            + part_status;
    /**
     * This index supports the per-payment lookups in getPartsForPayment and deletePartsForPayment.
     */
    private static final String PARTS_INDEX = "CREATE INDEX parts_paymentid_index ON " + tbl_parts + "(" + part_paymentid + ");";

    private static final String CATEGORIES_CREATE = "create table " + tbl_categories + " ("
            + categories_id + " integer primary key autoincrement, "
            + categories_sid + " text not null default '', "
            + categories_modified + " integer not null, "
            + categories_status + " integer not null default 1, "
            + categories_index + " integer not null, "
            + categories_name + " text not null, "
            + categories_icon + " integer not null, "
            + categories_color + " text not null, "
            + categories_isexpense + " integer not null);";
    private static final String CATEGORIES_PROJECTION = " " + categories_id + ","
            + categories_sid + ","
            + categories_modified + ","
            + categories_status + ","
            + categories_index + ","
            + categories_name + ","
            + categories_icon + ","
            + categories_color + ","
            + categories_isexpense;

    private final Context context;
    private DatabaseHelper DBHelper;
    /**
     * db is null until open is called. After close it still refers to the closed database.
     */
    private SQLiteDatabase db;

    public DBA(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * getWritableDatabase creates the file or runs onCreate or onUpgrade on first use. The method
     * returns this so that a call such as new DBA(ctx).open() can be chained.
     */
    public DBA open() throws SQLException {
        synchronized (sync) {
            db = DBHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Closes the helper's database. open must be called again before any further reads or writes.
     */
    public void close() {
        DBHelper.close();
    }

    // Payments
    public long insertPayment(Payment p, boolean deleted, boolean hidden) {
        // An end date earlier than the start is raised to the start, so the payment still falls
        // inside a range. For example, start 20 and end 10 is stored as 20 to 20.
        if (p.startdate > p.enddate) {
            p.enddate = p.startdate;
        }
        if (!deleted || p.modified == 0)
            p.modified = System.currentTimeMillis();
        // A fresh UUID replaces any existing sid unless hidden is true and the sid is not empty.
        if (!hidden || TextUtils.isEmpty(p.sId))
            p.sId = UUID.randomUUID().toString();
        p.id = db.insert(tbl_payments, null, valuesPayment(p));
        // -1 is the failure value of SQLiteDatabase.insert. In that case the sid is cleared, so
        // the object does not hold an identity that was never stored.
        if (p.id == -1)
            p.sId = "";
        return p.id;
    }

    /**
     * The row is found by id alone. Passing hidden as true keeps a non-zero modified time;
     * otherwise the time is refreshed. The method returns true only when a row actually changed.
     */
    public boolean updatePayment(Payment p, boolean hidden) {
        if (p.startdate > p.enddate) {
            p.enddate = p.startdate;
        }
        if (!hidden || p.modified == 0)
            p.modified = System.currentTimeMillis();
        return db.update(tbl_payments, valuesPayment(p), payments_id + "=" + p.id, null) > 0;
    }

    /**
     * A physical delete removes only the payment row, and its parts stay. The soft path sets
     * status 0 and saves through updatePayment with a new modified time, so sync sees the deletion
     * as the newest change.
     */
    public boolean deletePayment(Payment p, boolean physical) {
        if (physical) {
            return db.delete(tbl_payments, payments_id + "=" + p.id, null) > 0;
        } else {
            p.status = 0;
            return updatePayment(p, false);
        }
    }

    public void deleteAllPaymentsForever() {
        db.delete(tbl_payments, null, null);
    }

    /**
     * Single quotes are removed because the currency is placed inside a quoted SQL literal. Every
     * payment of the account, live or deleted, gets the new currency.
     */
    public void updatePaymentsCurrency(long accountId, String currency) {
        final String tcur = currency.replace("'", "");
        db.execSQL("UPDATE " + tbl_payments + " SET " + payments_icur + " = '" + tcur + "' WHERE " + payments_accountid + " = " + accountId);
    }

    public Payment[] getAllPaymentsSortByDate() {
        return getAllPaymentsSortByDate(false);
    }

    /**
     * With deletedAsWell false, rows with status 0 are left out. The result is ordered by start
     * date, and the parts of recurring payments are loaded.
     */
    public Payment[] getAllPaymentsSortByDate(boolean deletedAsWell) {
        String sql = "SELECT " + PAYMENTS_PROJECTION + " FROM " + tbl_payments;
        if (!deletedAsWell) sql += " WHERE " + payments_status + " >0 ";
        sql += " ORDER BY " + payments_startdate + " ASC";
        return loadParts(cursorReadPayments(db.rawQuery(sql, new String[]{})));
    }

    /**
     * When the converted id list is empty, it is replaced by -1, so the filter becomes IN (-1) and
     * matches payments stored with the default account id of -1. A null array adds no account
     * filter at all.
     */
    public Payment[] getPaymentsForAccounts(long[] account_ids) {
        String q = Converter.arrayToString(account_ids);
        if (q.equalsIgnoreCase("")) q = "-1";
        // Unlike getAllPaymentsSortByDate, this accepts only status exactly 1, not any positive
        // status.
        String sql = "SELECT " + PAYMENTS_PROJECTION + " FROM " + tbl_payments + " WHERE " + payments_status;
        sql += " = 1 ";
        if (account_ids != null) {
            sql += " AND " + payments_accountid + " IN (" + q + ")";
        }
        sql += " ORDER BY " + payments_startdate;
        return loadParts(cursorReadPayments(db.rawQuery(sql, new String[]{})));
    }

    public Payment[] getPaymentsForAccount(long account_id) {
        return getPaymentsForAccounts(new long[]{account_id});
    }

    /**
     * Returns payments whose date range overlaps [min, max]: start <= max and end >= min. With min
     * 10 and max 20, a payment from 5 to 12 matches and one from 21 to 30 does not. The arguments
     * are passed as max then min to fill the two placeholders in order.
     */
    public Payment[] getPaymentsBetween(int min, int max, long[] account_ids) {
        String q = Converter.arrayToString(account_ids);
        if (q.equalsIgnoreCase("")) q = "-1";
        String sql = "SELECT " + PAYMENTS_PROJECTION + " FROM " + tbl_payments + " WHERE " + payments_status;
        sql += " = 1 ";
        sql += " AND " + payments_startdate;
        sql += "<=? AND " + payments_enddate;
        sql += " >=?";
        if (account_ids != null) {
            sql += " AND " + payments_accountid + " IN (" + q + ")";
        }
        sql += " ORDER BY " + payments_startdate;
        return loadParts(cursorReadPayments(db.rawQuery(sql, new String[]{String.valueOf(max), String.valueOf(min)})));
    }

    /**
     * With direction true the method returns payments with a positive amount, and with false those
     * with a negative amount. Payments with an amount of zero match neither.
     */
    public Payment[] getPaymentsByDirection(boolean direction, long[] account_ids) {
        String q = Converter.arrayToString(account_ids);
        if (q.equalsIgnoreCase("")) q = "-1";
        String sql = "SELECT " + PAYMENTS_PROJECTION + " FROM " + tbl_payments + " WHERE " + payments_status;
        sql += " = 1 ";
        sql += " AND " + payments_amount;
        sql += direction ? ">" : "<";
        sql += "0 ";
        if (account_ids != null) {
            sql += " AND " + payments_accountid + " IN (" + q + ")";
        }
        sql += " ORDER BY " + payments_startdate;
        return loadParts(cursorReadPayments(db.rawQuery(sql, new String[]{})));
    }

    public Payment[] getPaymentsByCategory(long category_id) {
        String sql = "SELECT " + PAYMENTS_PROJECTION + " FROM " + tbl_payments + " WHERE " + payments_status;
        sql += " = 1 ";
        sql += " AND " + payments_categoryid + "=? ";
        sql += " ORDER BY " + payments_startdate;
        return loadParts(cursorReadPayments(db.rawQuery(sql, new String[]{String.valueOf(category_id)})));
    }

    /**
     * Returns null when no row has this id. No status filter is applied, so a soft-deleted payment
     * is still found. Parts are loaded only for recurring payments.
     */
    public Payment getPayment(long id) {
        Payment p = cursorReadPayment(db.rawQuery("SELECT " + PAYMENTS_PROJECTION + " FROM " + tbl_payments + " WHERE "
                + payments_id + "=?", new String[]{String.valueOf(id)}));
        if (p != null && p.period > 0) {
            p.cachedParts = getPartsForPayment(p.id);
        }
        return p;
    }

    /**
     * cachedParts is cleared first, so a payment whose period is 0 ends with null instead of
     * keeping parts that were loaded earlier.
     */
    public void reloadParts(Payment p) {
        p.cachedParts = null;
        if (p.period > 0) {
            p.cachedParts = getPartsForPayment(p.id);
        }
    }

    /**
     * Runs one parts query for each recurring payment in the array, and fills each one's
     * cachedParts in place.
     */
    private Payment[] loadParts(Payment[] payments) {
        for (Payment p : payments) {
            if (p.period > 0) {
                p.cachedParts = getPartsForPayment(p.id);
            }
        }
        return payments;
    }

    /**
     * The id is left out, so insert gets an autoincrement key and update never changes a row's
     * key. The payment's currency is stored in the icur column.
     */
    private static ContentValues valuesPayment(Payment p) {
        final ContentValues values = new ContentValues();
        values.put(payments_amount, p.amount);
        values.put(payments_iamount, 0);
        values.put(payments_icur, p.currency);
        values.put(payments_startdate, p.startdate);
        values.put(payments_enddate, p.enddate);
        values.put(payments_period, p.period);
        values.put(payments_weekday, p.weekday);
        values.put(payments_name, p.name);
        values.put(payments_tags, "");
        values.put(payments_parts, "");
        values.put(payments_accountid, p.accountid);
        values.put(payments_paid, "");
        values.put(payments_toaccountid, p.toAccountId);
        values.put(payments_sid, p.sId);
        values.put(payments_modified, p.modified);
        values.put(payments_status, p.status);
        values.put(payments_ispaid, p.isPaid ? 1 : 0);
        values.put(payments_categoryid, p.categoryId);
        return values;
    }

    /**
     * Reads only the first row, returns null for an empty cursor, and always closes the cursor.
     */
    private static Payment cursorReadPayment(final Cursor c) {
        Payment p = null;
        if (c != null) {
            if (c.moveToFirst()) {
                p = Payment.fromCursor(c);
            }
            c.close();
        }
        return p;
    }

    /**
     * The array is sized by getCount and filled in cursor order. A query with no rows gives a
     * zero-length array, not null.
     */
    private static Payment[] cursorReadPayments(final Cursor c) {
        Payment[] p = null;
        if (c != null) {
            p = new Payment[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    p[i] = Payment.fromCursor(c);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }
        return p;
    }

    // Parts
    public boolean insertPart(Part part, boolean hidden) {
        deletePart(part, true);
        if (!hidden || part.modified == 0)
            part.modified = System.currentTimeMillis();
        part.isNew = db.insert(tbl_parts, null, valuesPart(part)) == -1;
        return !part.isNew;
    }

    /**
     * The row is matched by payment id and date. Because of this, changing a part's date cannot
     * move that part; the call instead targets the row at the new date.
     */
    public boolean updatePart(Part part, boolean hidden) {
        if (!hidden || part.modified == 0)
            part.modified = System.currentTimeMillis();
        return db.update(tbl_parts, valuesPart(part), part_paymentid + " = ? AND " + part_date + " = ?", new String[]{String.valueOf(part.paymentId), String.valueOf(part.date)}) > 0;
    }

    public boolean deletePart(Part part, boolean physical) {
        if (physical) {
            return db.delete(tbl_parts, part_paymentid + " = ? AND " + part_date + " = ?", new String[]{String.valueOf(part.paymentId), String.valueOf(part.date)}) > 0;
        } else {
            part.status = 0;
            return updatePart(part, false);
        }
    }

    /**
     * The physical path returns false when the payment had no parts, because the delete count is
     * 0. The soft path marks each live part deleted and returns false if any of those updates
     * changed no row. It returns true when there were no live parts.
     */
    public boolean deletePartsForPayment(long pid, boolean physical) {
        boolean r = true;
        if (physical) {
            r = db.delete(tbl_parts, part_paymentid + " = ?", new String[]{String.valueOf(pid)}) > 0;
        } else {
            for (Part part : getPartsForPayment(pid)) {
                part.status = 0;
                if (!updatePart(part, false)) {
                    r = false;
                }
            }
        }
        return r;
    }

    public void deleteAllPartsForever() {
        db.delete(tbl_parts, null, null);
    }

    /**
     * Reads every part, sorted by date across all payments. Deleted parts are included only when
     * deletedAsWell is true.
     */
    public Part[] getAllParts(boolean deletedAsWell) {
        String sql = "SELECT " + PARTS_PROJECTION + " FROM " + tbl_parts;
        if (!deletedAsWell) sql += " WHERE " + part_status + " >0 ";
        sql += " ORDER BY " + part_date;
        return cursorReadParts(db.rawQuery(sql, new String[]{}));
    }

    /**
     * Returns only live parts (status > 0) in date order. loadParts, getPayment and reloadParts
     * fill cachedParts from this.
     */
    private Part[] getPartsForPayment(long pid) {
        String sql = "SELECT " + PARTS_PROJECTION + " FROM " + tbl_parts + " WHERE " + part_paymentid;
        sql += "=? AND " + part_status + " >0 ";
        sql += " ORDER BY " + part_date;
        return cursorReadParts(db.rawQuery(sql, new String[]{String.valueOf(pid)}));
    }

    /**
     * Both key columns, paymentid and date, are written here. An update therefore writes the same
     * key values it was matched on.
     */
    private static ContentValues valuesPart(Part part) {
        final ContentValues values = new ContentValues();
        values.put(part_paymentid, part.paymentId);
        values.put(part_amount, part.amount);
        values.put(part_date, part.date);
        values.put(part_paid, part.paid ? 1 : 0);
        values.put(part_modified, part.modified);
        values.put(part_status, part.status);
        return values;
    }

    private static Part cursorReadPart(final Cursor c) {
        Part p = null;
        if (c != null) {
            if (c.moveToFirst()) {
                p = Part.fromCursor(c);
            }
            c.close();
        }
        return p;
    }

    private static Part[] cursorReadParts(final Cursor c) {
        Part[] p = null;
        if (c != null) {
            p = new Part[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    p[i] = Part.fromCursor(c);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }
        return p;
    }

    // Accounts
    public long insertAccount(Account a, boolean deleted, boolean hidden) {
        if (!deleted || a.modified == 0)
            a.modified = System.currentTimeMillis();
        if (!hidden || TextUtils.isEmpty(a.sId))
            a.sId = UUID.randomUUID().toString();
        a.id = db.insert(tbl_accounts, null, valuesAccount(a));
        if (a.id == -1)
            a.sId = "";
        return a.id;
    }

    public boolean updateAccount(Account a, boolean hidden) {
        if (!hidden || a.modified == 0)
            a.modified = System.currentTimeMillis();
        return db.update(tbl_accounts, valuesAccount(a), accounts_id + "=" + a.id, null) > 0;
    }

    /**
     * A soft delete marks only the account. Its payments keep their account id and their status.
     */
    public boolean deleteAccount(Account a, boolean physical) {
        if (physical) {
            return db.delete(tbl_accounts, accounts_id + "=" + a.id, null) > 0;
        } else {
            a.status = 0;
            return updateAccount(a, false);
        }
    }

    public void deleteAllAccountsForever() {
        db.delete(tbl_accounts, null, null);
    }

    public Account[] getAllAccounts() {
        return getAllAccounts(false);
    }

    /**
     * Sorted by the account index. Live accounts only, unless deletedAsWell is true.
     */
    public Account[] getAllAccounts(boolean deletedAsWell) {
        String sql = "SELECT " + ACCOUNTS_PROJECTION + " FROM " + tbl_accounts;
        if (!deletedAsWell) sql += " WHERE " + accounts_status + " >0 ";
        sql += " ORDER BY " + accounts_index + " ASC";
        return cursorReadAccounts(db.rawQuery(sql, new String[]{}));
    }

    /**
     * No status filter is applied, so deleted accounts are returned too. A null array returns
     * every account.
     */
    public Account[] getAccounts(long[] ids) {
        String q = Converter.arrayToString(ids);
        String sql = "SELECT " + ACCOUNTS_PROJECTION + " FROM " + tbl_accounts;
        if (ids != null) {
            sql += " WHERE " + accounts_id + " IN (" + q + ") ";
        }
        sql += " ORDER BY " + accounts_index + " ASC";
        return cursorReadAccounts(db.rawQuery(sql, new String[]{}));
    }

    /**
     * Returns null when no account has this id. Deleted accounts are returned.
     */
    public Account getAccount(long id) {
        return cursorReadAccount(db.rawQuery("SELECT " + ACCOUNTS_PROJECTION + " FROM " + tbl_accounts + " WHERE "
                + accounts_id + "=?", new String[]{String.valueOf(id)}));
    }

    private static ContentValues valuesAccount(Account a) {
        final ContentValues values = new ContentValues();
        values.put(accounts_name, a.name);
        values.put(accounts_currency, a.currency);
        values.put(accounts_created, a.created);
        values.put(accounts_sid, a.sId);
        values.put(accounts_modified, a.modified);
        values.put(accounts_status, a.status);
        values.put(accounts_index, a.index);
        return values;
    }

    private static Account cursorReadAccount(final Cursor c) {
        Account a = null;
        if (c != null) {
            if (c.moveToFirst()) {
                a = Account.fromCursor(c);
            }
            c.close();
        }
        return a;
    }

    private static Account[] cursorReadAccounts(final Cursor c) {
        Account[] a = null;
        if (c != null) {
            a = new Account[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    a[i] = Account.fromCursor(c);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }
        return a;
    }

    // Categories
    public long insertCategory(Category c, boolean deleted, boolean hidden) {
        if (!deleted || c.modified == 0)
            c.modified = System.currentTimeMillis();
        if (!hidden || TextUtils.isEmpty(c.sId))
            c.sId = UUID.randomUUID().toString();
        c.id = db.insert(tbl_categories, null, valuesCategory(c));
        if (c.id == -1)
            c.sId = "";
        return c.id;
    }

    public boolean updateCategory(Category c, boolean hidden) {
        if (!hidden || c.modified == 0)
            c.modified = System.currentTimeMillis();
        return db.update(tbl_categories, valuesCategory(c), categories_id + "=" + c.id, null) > 0;
    }

    /**
     * A soft delete leaves any payments that use this category unchanged.
     * deleteCategoryAndUpdatePayments clears them first.
     */
    public boolean deleteCategory(Category c, boolean physical) {
        if (physical) {
            return db.delete(tbl_categories, categories_id + "=" + c.id, null) > 0;
        } else {
            c.status = 0;
            return updateCategory(c, false);
        }
    }

    public void deleteAllCategoriesForever() {
        db.delete(tbl_categories, null, null);
    }

    public Category[] getAllCategories() {
        return getAllCategories(false);
    }

    /**
     * Income categories (isexpense 0) come before expense ones, and each group is ordered by its
     * index.
     */
    public Category[] getAllCategories(boolean deletedAsWell) {
        String sql = "SELECT " + CATEGORIES_PROJECTION + " FROM " + tbl_categories;
        if (!deletedAsWell) sql += " WHERE " + categories_status + " >0 ";
        sql += " ORDER BY " + categories_isexpense + ", " + categories_index + " ASC";
        return cursorReadCategories(db.rawQuery(sql, new String[]{}));
    }

    /**
     * Only status exactly 1 is accepted. The flag is passed as "1" or "0" to match the stored 0 or
     * 1 integer.
     */
    public Category[] getCategories(boolean isExpense) {
        String sql = "SELECT " + CATEGORIES_PROJECTION + " FROM " + tbl_categories;
        sql += " WHERE " + categories_status + " =1 ";
        sql += " AND " + categories_isexpense + " =? ";
        sql += " ORDER BY " + categories_index + " ASC";
        return cursorReadCategories(db.rawQuery(sql, new String[]{isExpense ? "1" : "0"}));
    }

    private static ContentValues valuesCategory(Category c) {
        final ContentValues values = new ContentValues();
        values.put(categories_sid, c.sId);
        values.put(categories_modified, c.modified);
        values.put(categories_status, c.status);
        values.put(categories_index, c.index);
        values.put(categories_name, c.name);
        values.put(categories_icon, c.icon);
        values.put(categories_color, c.color);
        values.put(categories_isexpense, c.isExpense ? 1 : 0);
        return values;
    }

    private static Category cursorReadCategory(final Cursor c) {
        Category a = null;
        if (c != null) {
            if (c.moveToFirst()) {
                a = Category.fromCursor(c);
            }
            c.close();
        }
        return a;
    }

    private static Category[] cursorReadCategories(final Cursor c) {
        Category[] a = null;
        if (c != null) {
            a = new Category[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    a[i] = Category.fromCursor(c);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }
        return a;
    }

    // Rates
    public void insertRate(ExchangeRate r) {
        db.insert(tbl_rates, null, valuesRate(r));
    }

    /**
     * All inserts share one transaction. Any exception is caught, the transaction is not marked
     * successful, and endTransaction rolls back the whole list. The caller gets no error signal.
     */
    public void insertRates(ArrayList<ExchangeRate> rates) {
        db.beginTransaction();
        try {
            for (ExchangeRate r : rates) {
                db.insert(tbl_rates, null, valuesRate(r));
            }
            db.setTransactionSuccessful();
        } catch (Throwable ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no rate is stored for this currency.
     */
    public ExchangeRate getRate(String currency) {
        return cursorReadRate(db.rawQuery("SELECT " + RATES_PROJECTION + " FROM " + tbl_rates + " WHERE "
                + rates_cur + "=?", new String[]{currency}));
    }

    public ExchangeRate[] getAllRates() {
        return cursorReadRates(db.rawQuery("SELECT " + RATES_PROJECTION + " FROM " + tbl_rates + " ORDER BY "
                + rates_cur + " ASC", new String[]{}));
    }

    /**
     * Returns the number of rows removed.
     */
    public int deleteAllRates() {
        return db.delete(tbl_rates, null, null);
    }

    private static ContentValues valuesRate(ExchangeRate r) {
        final ContentValues values = new ContentValues();
        values.put(rates_cur, r.currency);
        values.put(rates_rate, r.rate);
        return values;
    }

    private static ExchangeRate cursorReadRate(final Cursor c) {
        ExchangeRate p = null;
        if (c != null) {
            if (c.moveToFirst()) {
                p = ExchangeRate.fromCursor(c);
            }
            c.close();
        }
        return p;
    }

    private static ExchangeRate[] cursorReadRates(final Cursor c) {
        ExchangeRate[] p = null;
        if (c != null) {
            p = new ExchangeRate[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    p[i] = ExchangeRate.fromCursor(c);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }
        return p;
    }

    /**
     * Applies one batch from sync. The tables are processed in this order because payments resolve
     * account and category sids through the maps that the earlier loops extend, and parts resolve
     * payment sids through paymentIds. Each map goes from sid to a local id already stored and
     * gains an entry for every new row. Everything runs in one transaction. Any throwable rolls it
     * back and makes the method return false.
     */
    public boolean saveSyncResult(ArrayList<Account> accounts,
                                  ArrayList<Category> categories,
                                  ArrayList<Payment> payments,
                                  ArrayList<Part> parts,
                                  HashMap<String, Long> accountIds,
                                  HashMap<String, Long> categoryIds,
                                  HashMap<String, Long> paymentIds) {
        // These lists record which accounts the settings must hide or show. The settings are only
        // changed after the database work has been marked successful.
        ArrayList<Long> hiddenAccountIds = new ArrayList<>();
        ArrayList<Long> visibleAccountIds = new ArrayList<>();
        boolean r = true;
        db.beginTransaction();
        try {
            for (Account a : accounts) {
                // A known sid updates the existing row with hidden set to true, which keeps the
                // incoming modified time. If that account now arrives deleted, it is queued for
                // removal from the settings.
                if (accountIds.containsKey(a.sId)) {
                    a.id = accountIds.get(a.sId);
                    updateAccount(a, true);
                    if (a.status == 0) {
                        hiddenAccountIds.add(a.id);
                    }
                } else {
                    // A new account keeps its incoming sid and modified time, because both flags
                    // are true. Its id is recorded so later payments in this batch can point at
                    // it. One that arrives already deleted is not shown.
                    insertAccount(a, true, true);
                    if (a.status != 0) {
                        visibleAccountIds.add(a.id);
                    }
                    accountIds.put(a.sId, a.id);
                }
            }
            for (Category c : categories) {
                if (categoryIds.containsKey(c.sId)) {
                    c.id = categoryIds.get(c.sId);
                    updateCategory(c, true);
                } else {
                    insertCategory(c, true, true);
                    categoryIds.put(c.sId, c.id);
                }
            }
            for (Payment p : payments) {
                // The category resets to -1 (none) for an incoming sid of "-1". It becomes -2 for
                // "-2". Any other sid is looked up in categoryIds, which the category loop has
                // just filled.
                p.categoryId = -1;
                if (p.tempCategorySid.equalsIgnoreCase("-2")) {
                    p.categoryId = -2;
                } else if (!p.tempCategorySid.equalsIgnoreCase("-1")) {
                    p.categoryId = categoryIds.get(p.tempCategorySid);
                }
                // The source account is always taken from the map. The target account stays -1
                // unless its sid is known, so a transfer to an unknown account is stored without a
                // target.
                p.accountid = accountIds.get(p.tempAccountSid);
                p.toAccountId = -1;
                if (!p.tempToAccountSid.equalsIgnoreCase("-1") && accountIds.containsKey(p.tempToAccountSid)) {
                    p.toAccountId = accountIds.get(p.tempToAccountSid);
                }
                if (paymentIds.containsKey(p.sId)) {
                    p.id = paymentIds.get(p.sId);
                    updatePayment(p, true);
                } else {
                    insertPayment(p, true, true);
                    paymentIds.put(p.sId, p.id);
                }
            }
            // A part whose payment sid is in neither the existing nor the new payments is skipped.
            // Otherwise it replaces any part stored for the same payment and date.
            for (Part p : parts) {
                if (paymentIds.containsKey(p.tempPaymentSId)) {
                    p.paymentId = paymentIds.get(p.tempPaymentSId);
                    insertPart(p, true);
                }
            }
            // After the batch, every payment's currency is reset to its account's currency,
            // deleted accounts included. This keeps payment currency matched to the account even
            // if the incoming payments carried other values.
            Account[] newAccounts = getAllAccounts(true);
            for (Account a : newAccounts) {
                updatePaymentsCurrency(a.id, a.currency);
            }
            db.setTransactionSuccessful();
            // the data is already committed; a failure here does not fail the sync
            try {
                for (Long id : hiddenAccountIds) {
                    BpApp.getSettings().removeAccount(id);
                }
                for (Long id : visibleAccountIds) {
                    BpApp.getSettings().addAccount(id);
                }
            } catch (Throwable e) {
                Log.e("sync", e.toString(), e);
            }
        } catch (Throwable e) {
            Log.e("sync", e.toString(), e);
            r = false;
        } finally {
            db.endTransaction();
        }
        return r;
    }

    /**
     * Gives local accounts and categories the sids of incoming ones that have the same name and
     * currency, or the same name and income/expense type. Matching ignores case, so "Cash" and
     * "cash" match. Every local match takes the sid, so local duplicates end up sharing it.
     * Afterwards the indexes are renumbered and modified is refreshed on all live rows. Everything
     * runs in one transaction, and any throwable gives false.
     */
    public boolean mergeAccountsAndCategories(ArrayList<Account> accounts, ArrayList<Category> categories) {
        boolean r = true;
        db.beginTransaction();
        try {
            Account[] accounts_ = getAllAccounts();
            Category[] categories_ = getAllCategories();

            for (Account a : accounts) {
                for (Account a_ : accounts_) {
                    if (!a.name.equalsIgnoreCase(a_.name) || !a.currency.equalsIgnoreCase(a_.currency)) {
                        continue;
                    }
                    a_.sId = a.sId;
                    updateAccount(a_, true);
                }
            }

            for (Category c : categories) {
                for (Category c_ : categories_) {
                    if (c.name.equalsIgnoreCase(c_.name) && c.isExpense == c_.isExpense) {
                        c_.sId = c.sId;
                        updateCategory(c_, true);
                    }
                }
            }

            // The accounts are read again in index order and numbered from 0. For example, three
            // live accounts get 0, 1 and 2.
            Account[] accounts2 = getAllAccounts();
            for (int i = 0; i < accounts2.length; i++) {
                accounts2[i].index = i;
                updateAccount(accounts2[i], false);
            }

            // Income and expense categories are numbered separately, each starting at 1. Two
            // income and three expense categories become 1 and 2, and 1, 2 and 3.
            Category[] categories2 = getCategories(false);
            for (int i = 0; i < categories2.length; i++) {
                categories2[i].index = i + 1;
                updateCategory(categories2[i], false);
            }

            categories2 = getCategories(true);
            for (int i = 0; i < categories2.length; i++) {
                categories2[i].index = i + 1;
                updateCategory(categories2[i], false);
            }

            db.setTransactionSuccessful();
        } catch (Throwable e) {
            r = false;
        } finally {
            db.endTransaction();
        }
        return r;
    }

    /**
     * Physically removes every row with status 0 from the parts, payments, categories and accounts
     * tables. All of this runs in one transaction that returns false on any throwable.
     */
    public boolean deleteAllDeletedByStatus(boolean emptyAutoPayment) {
        boolean r = true;
        db.beginTransaction();
        try {
            db.delete(tbl_parts, part_status + " = 0", null);
            db.delete(tbl_payments, payments_status + " = 0", null);
            db.delete(tbl_categories, categories_status + " = 0", null);
            db.delete(tbl_accounts, accounts_status + " = 0", null);

            // единственный платёж без категории удаляется
            if (emptyAutoPayment) {
                // This runs after the purge, so only live payments are counted. With exactly one
                // live payment that has categoryId -1, that payment is removed. With two or more
                // payments, nothing else is removed.
                Payment[] pl = getAllPaymentsSortByDate();
                if (pl.length == 1) {
                    Payment p = pl[0];
                    if (p.categoryId == -1) {
                        deletePayment(p, true);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            r = false;
        } finally {
            db.endTransaction();
        }
        return r;
    }

    /**
     * Updates the given accounts and payments and inserts the parts, all with new modified times,
     * in one transaction. The return inside catch still runs finally, so a failure rolls back
     * everything and gives false.
     */
    public boolean saveMigratePartsResult(Account[] accounts, Payment[] payments, ArrayList<Part> parts) {
        boolean r = false;
        db.beginTransaction();
        try {
            for (Account a : accounts)
                updateAccount(a, false);

            for (Payment p : payments) {
                updatePayment(p, false);
            }

            for (Part p : parts) {
                insertPart(p, false);
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            return r;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * The affected payments are read and their category cleared before the transaction starts.
     * Only live payments (status 1) are read. The payment updates and the category's soft delete
     * are then committed or rolled back together.
     */
    public boolean deleteCategoryAndUpdatePayments(Category category) {
        Payment[] paymentsByCategory = getPaymentsByCategory(category.id);
        for (Payment payment : paymentsByCategory) {
            payment.categoryId = -1;
        }
        boolean r = false;
        db.beginTransaction();
        try {
            for (Payment payment : paymentsByCategory) {
                updatePayment(payment, false);
            }

            deleteCategory(category, false);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            return r;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * The parts are removed before the payment, using the same physical or soft choice. The
     * results of both deletes are ignored, so true means only that no exception was thrown.
     */
    public boolean deletePaymentWithParts(Payment payment, boolean physical) {
        boolean r = false;
        db.beginTransaction();
        try {
            deletePartsForPayment(payment.id, physical);
            deletePayment(payment, physical);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            return r;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Used only through the outer class. SQLiteOpenHelper calls onCreate or onUpgrade during the
     * first getWritableDatabase.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, db_name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(PAYMENTS_CREATE);
            db.execSQL(ACCOUNTS_CREATE);
            db.execSQL(RATES_CREATE);
            db.execSQL(PARTS_CREATE);
            db.execSQL(CATEGORIES_CREATE);
            db.execSQL(PARTS_INDEX);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("database", "onUpgrade: " + String.valueOf(oldVersion) + ", " + String.valueOf(newVersion));
            if (oldVersion < 2 && newVersion >= 2) {
                // The accounts table is created from ACCOUNTS_CREATE, so it already has the sid,
                // modified, status and index columns. The later ALTERs for those columns fail on
                // such databases, which is why those steps catch and ignore errors.
                db.execSQL(ACCOUNTS_CREATE);
                db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_accountid + " integer not null default -1");
                // A default account is made with a name from resources and the currency from the
                // app settings, and its id becomes the only selected account in the settings.
                Account default_account = new Account();
                default_account.name = BpApp.getContext().getResources().getString(R.string.default_account_name);
                default_account.currency = BpApp.getSettings().getCurrency();
                default_account.created = System.currentTimeMillis();
                default_account.sId = UUID.randomUUID().toString();
                default_account.modified = System.currentTimeMillis();
                default_account.id = db.insert(tbl_accounts, null, valuesAccount(default_account));
                BpApp.getSettings().setAccounts(new long[]{default_account.id});
                // The currency is set before the account id is reassigned. Once the next statement
                // runs, no payment has account -1 for this filter to match.
                db.execSQL("UPDATE " + tbl_payments + " SET " + payments_icur + " = '" + default_account.currency + "' WHERE " + payments_accountid + " = -1;");
                db.execSQL("UPDATE " + tbl_payments + " SET " + payments_accountid + " = " + String.valueOf(default_account.id) + " WHERE " + payments_accountid + " = -1;");
                db.execSQL("UPDATE " + tbl_payments + " SET " + payments_tags + " = ',';");
            }
            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_paid + " text not null default ''");
            }
            if (oldVersion < 4 && newVersion >= 4) {
                // This step creates the rates table, which holds a currency and its rate; it has
                // no key.
                db.execSQL(RATES_CREATE);
            }
            if (oldVersion < 5 && newVersion >= 5) {
                db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_toaccountid + " integer not null default -1");
            }
            if (oldVersion < 6 && newVersion >= 6) {
                try {
                    // The payment columns are added before the account columns. When the accounts
                    // ALTER fails because the column already exists, the payment changes made
                    // before it remain.
                    db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_sid + " text not null default '';");
                    db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_modified + " integer not null default 0;");
                    db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_status + " integer not null default 1;");
                    db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_ispaid + " integer not null default 0;");
                    db.execSQL("ALTER TABLE " + tbl_accounts + " ADD " + accounts_sid + " text not null default '';");
                    db.execSQL("ALTER TABLE " + tbl_accounts + " ADD " + accounts_modified + " integer not null default 0;");
                    db.execSQL("ALTER TABLE " + tbl_accounts + " ADD " + accounts_status + " integer not null default 1;");
                } catch (Throwable ignored) {
                }
                try {
                    // This is separate from the block above so that the parts table and its index
                    // are still created when an earlier ALTER fails.
                    db.execSQL(PARTS_CREATE);
                    db.execSQL(PARTS_INDEX);
                } catch (Throwable ignored) {
                }
            }
            if (oldVersion < 7 && newVersion >= 7) {
                try {
                    db.execSQL(CATEGORIES_CREATE);
                } catch (Throwable ignored) {
                }
                try {
                    db.execSQL("ALTER TABLE " + tbl_payments + " ADD " + payments_categoryid + " integer not null default -1;");
                } catch (Throwable ignored) {
                }
            }
            if (oldVersion < 8 && newVersion >= 8) {
                try {
                    // A parts table that was created from PARTS_CREATE in the version 6 step
                    // already has status, so this ALTER can fail, and the failure is ignored.
                    db.execSQL("ALTER TABLE " + tbl_parts + " ADD " + part_status + " integer not null default 1;");
                } catch (Throwable ignored) {
                }
            }
            if (oldVersion < 9 && newVersion >= 9) {
                try {
                    db.execSQL("ALTER TABLE " + tbl_accounts + " ADD " + accounts_index + " integer not null default 0;");
                    // Live accounts are numbered from 0 in id order. For example, ids 4, 7 and 9
                    // get 0, 1 and 2. Deleted accounts keep the default index of 0.
                    String sql = "SELECT " + ACCOUNTS_PROJECTION + " FROM " + tbl_accounts + " WHERE " + accounts_status + " >0 ";
                    sql += " ORDER BY " + accounts_id + " ASC";
                    Account account[] = cursorReadAccounts(db.rawQuery(sql, new String[]{}));
                    for (int i = 0; i < account.length; i++) {
                        account[i].index = i;
                        db.execSQL("UPDATE " + tbl_accounts + " SET " + accounts_index + " = " + String.valueOf(account[i].index) + " WHERE " + accounts_id + " = " + String.valueOf(account[i].id));
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
