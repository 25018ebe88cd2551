/*
 * Mirrors the app's preferences in fields: the constructor records the install version and start
 * date once, then load copies each key into its field, and each setter changes one field and
 * writes it back. The fields are public and can be assigned directly, but only the setters persist
 * a change. load and every setter are synchronized on the instance, so a reload does not
 * interleave with a write.
 */
package ru.alrolor.bp;

import android.content.SharedPreferences;

/**
 * The app's settings, read from the default SharedPreferences (the preference screens write the
 * same keys). Every setter writes through at once.
 */
public class Settings {
    public String Password;
    public boolean IsLocked;
    public boolean AutoLock;
    public boolean LockWithScreen;
    public boolean UseFingerprint;
    public boolean FirstStart;
    public int FirstWeekDay;
    public int CalendarMode;
    public int NotifsWhen;
    public String NotifTypes;
    public String ShowPayments;
    public long[] MainAccounts;
    public int RateCounter;
    public int InstalledVersion;
    public boolean PartsFixed;
    public boolean PartsMigrated;
    public boolean CategoriesCreated;
    public boolean InitPro;
    /**
     * Package-private, so code outside the package reads the pro state through BpApp.pro, which
     * also counts InitPro, and changes it only through setPro.
     */
    boolean Pro;
    public boolean PaidShown;
    public boolean NotPaidShown;
    public String WebAuthEmail;
    public String WebAuthToken;
    public long LastSync;
    public long LastCurrencyUpdate;
    public int StartDate;
    /**
     * Private behind getCurrency and setCurrency; "-1" is what load gives when no currency has
     * been saved.
     */
    private String currency;

    private final SharedPreferences prefs;

    Settings(SharedPreferences prefs, int versionCode) {
        this.prefs = prefs;
        // The version and date of the first start are kept from then on.
        if (!prefs.contains("InstalledVersion")) {
            // commit returns after the write, so load below reads both keys.
            prefs.edit().putInt("InstalledVersion", versionCode).putInt("StartDate", TimeCounter.nowInt()).commit();
        }
        load();
    }

    synchronized void load() {
        Password = prefs.getString("prefPassword", "");
        IsLocked = prefs.getBoolean("IsLocked", false);
        AutoLock = prefs.getBoolean("AutoLock", false);
        LockWithScreen = prefs.getBoolean("prefLockWithScreen", true);
        UseFingerprint = prefs.getBoolean("prefUseFingerprint", false);
        FirstStart = prefs.getBoolean("FirstStart", true);
        // These three are stored as strings and parsed here; a stored value that is not an integer
        // makes Integer.parseInt throw and aborts load.
        FirstWeekDay = Integer.parseInt(prefs.getString("prefFirstWeekDay1", "-1"));
        CalendarMode = Integer.parseInt(prefs.getString("prefCalendarMode1", "0"));
        NotifsWhen = Integer.parseInt(prefs.getString("prefNotifWhen", "-1"));
        NotifTypes = prefs.getString("NotifTypes", "1111");
        ShowPayments = prefs.getString("ShowPayments", "1111");
        MainAccounts = parseAccounts(prefs.getString("MainAccounts", ""));
        RateCounter = prefs.getInt("RateCounter", 1000);
        InstalledVersion = prefs.getInt("InstalledVersion", 0);
        PartsFixed = prefs.getBoolean("PartsFixed", false);
        PartsMigrated = prefs.getBoolean("PartsMigrated", false);
        CategoriesCreated = prefs.getBoolean("CategoriesCreated", false);
        InitPro = prefs.getBoolean("InitPro", false);
        Pro = prefs.getBoolean("Pro", false);
        PaidShown = prefs.getBoolean("PaidShown", false);
        NotPaidShown = prefs.getBoolean("NotPaidShown", false);
        WebAuthEmail = prefs.getString("WebAuthEmail", "");
        WebAuthToken = prefs.getString("WebAuthToken", "");
        LastSync = prefs.getLong("LastSync", 0);
        LastCurrencyUpdate = prefs.getLong("LastCurrencyUpdate", 0);
        // Falls back to today if the key is missing, although the constructor writes it on first
        // start.
        StartDate = prefs.getInt("StartDate", TimeCounter.nowInt());
        currency = prefs.getString("Currency", "-1");
    }

    /**
     * Splits a comma list and trims each piece: "3, 7,12" gives {3, 7, 12}; the empty string gives
     * an empty array, and an empty or non-numeric piece, as in "1,,2", throws
     * NumberFormatException.
     */
    private static long[] parseAccounts(String s) {
        if (s.isEmpty()) {
            return new long[0];
        }
        String[] parts = s.split(",");
        long[] result = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Long.parseLong(parts[i].trim());
        }
        return result;
    }

    public synchronized String getCurrency() {
        return currency;
    }

    public synchronized void setCurrency(String value) {
        currency = value;
        // apply writes in the background; the field is set first so readers see the new value at
        // once, as in every setter below.
        prefs.edit().putString("Currency", value).apply();
    }

    public synchronized void setAccounts(long[] ids) {
        MainAccounts = ids;
        // Stored as the string Converter.arrayToString makes; load reads it back through
        // parseAccounts, which expects comma-separated numbers.
        prefs.edit().putString("MainAccounts", Converter.arrayToString(ids)).apply();
    }

    public synchronized void addAccount(long id) {
        // A duplicate id is ignored; otherwise it is appended, so {3, 7} plus 9 gives {3, 7, 9}.
        for (long a : MainAccounts) {
            if (a == id) {
                return;
            }
        }
        long[] ids = java.util.Arrays.copyOf(MainAccounts, MainAccounts.length + 1);
        ids[MainAccounts.length] = id;
        setAccounts(ids);
    }

    public synchronized void removeAccount(long id) {
        // Copies every id except the given one into a full-size array, then trims it to the number
        // kept: removing 7 from {3, 7, 7, 9} gives {3, 9}; an absent id writes the same list back.
        long[] ids = new long[MainAccounts.length];
        int n = 0;
        for (long a : MainAccounts) {
            if (a != id) {
                ids[n++] = a;
            }
        }
        setAccounts(java.util.Arrays.copyOf(ids, n));
    }

    public synchronized void setPassword(String value) {
        Password = value;
        prefs.edit().putString("prefPassword", value).apply();
    }

    public synchronized void setIsLocked(boolean value) {
        IsLocked = value;
        prefs.edit().putBoolean("IsLocked", value).apply();
    }

    public synchronized void setPro(boolean value) {
        Pro = value;
        prefs.edit().putBoolean("Pro", value).apply();
    }

    public synchronized void setWebAuth(String email, String token) {
        WebAuthEmail = email;
        WebAuthToken = token;
        prefs.edit().putString("WebAuthEmail", email).putString("WebAuthToken", token).apply();
    }

    public synchronized void setLastSync(long value) {
        LastSync = value;
        prefs.edit().putLong("LastSync", value).apply();
    }

    public synchronized void setLastCurrencyUpdate(long value) {
        LastCurrencyUpdate = value;
        prefs.edit().putLong("LastCurrencyUpdate", value).apply();
    }

    public synchronized void setNotifTypes(String value) {
        NotifTypes = value;
        prefs.edit().putString("NotifTypes", value).apply();
    }

    public synchronized void setShowPayments(String value) {
        ShowPayments = value;
        prefs.edit().putString("ShowPayments", value).apply();
    }

    public synchronized void setPaidShown(boolean value) {
        PaidShown = value;
        prefs.edit().putBoolean("PaidShown", value).apply();
    }

    public synchronized void setNotPaidShown(boolean value) {
        NotPaidShown = value;
        prefs.edit().putBoolean("NotPaidShown", value).apply();
    }

    public synchronized void setPartsFixed(boolean value) {
        PartsFixed = value;
        prefs.edit().putBoolean("PartsFixed", value).apply();
    }

    public synchronized void setPartsMigrated(boolean value) {
        PartsMigrated = value;
        prefs.edit().putBoolean("PartsMigrated", value).apply();
    }

    public synchronized void setCategoriesCreated(boolean value) {
        CategoriesCreated = value;
        prefs.edit().putBoolean("CategoriesCreated", value).apply();
    }

    public synchronized void setFirstStart(boolean value) {
        FirstStart = value;
        prefs.edit().putBoolean("FirstStart", value).apply();
    }

    public synchronized void setFirstWeekDay(int value) {
        FirstWeekDay = value;
        prefs.edit().putString("prefFirstWeekDay1", String.valueOf(value)).apply();
    }

    public synchronized void setRateCounter(int value) {
        RateCounter = value;
        prefs.edit().putInt("RateCounter", value).apply();
    }
}
