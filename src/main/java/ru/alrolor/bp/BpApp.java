/*
 * Holds the process-wide application object and the Settings built from the default shared
 * preferences in onCreate, and offers static helpers that screens call: number formatting, intent
 * building, notification channel and daily alarm setup, and version lookup. Most helpers reach the
 * platform through getContext, so they work only after onCreate has set the instance. Screens
 * report their start and stop through activityStart and activityStop, and the counter those keep
 * decides when a set passcode locks the app. The public static date fields are shared state that
 * nothing in this class changes beyond their zero defaults.
 */
package ru.alrolor.bp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.alrolor.bp.receivers.BootReceiver;
import ru.alrolor.bp.receivers.NotifAlarmReceiver;

/** The application: settings, formatting and the helpers every screen shares. */
public class BpApp extends Application {
    public static final String proContentId = "bp_pro";
    public static final String appId = "";
    public static final String devPayload = "";
    public static int todayDate = 0;
    public static int reselectDate = 0;
    public static int reselectDateDelayed = 0;
    public static boolean reselectDateDelay = false;

    private static BpApp instance;
    private static Settings settings;
    /**
     * Count of screens that called activityStart without a matching activityStop yet.
     */
    private int visibleActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance must be set before Settings is built, because versionCode reaches the
        // package manager through getContext, which reads instance.
        instance = this;
        settings = new Settings(PreferenceManager.getDefaultSharedPreferences(this), versionCode());
    }

    public static BpApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Settings getSettings() {
        return settings;
    }

    public static void reloadSettings() {
        settings.load();
    }

    /** Counts the visible screens; when the last one goes, a set passcode locks the app. */
    public void activityStart() {
        visibleActivities++;
    }

    public void activityStop() {
        // The count is clamped at zero so an extra stop cannot push it negative and hold off the
        // next lock; locking happens only when a passcode is set and locking with the screen is
        // on.
        visibleActivities--;
        if (visibleActivities <= 0) {
            visibleActivities = 0;
            if (!settings.Password.isEmpty() && settings.LockWithScreen) {
                settings.setIsLocked(true);
            }
        }
    }

    public static boolean pro() {
        // Pro features count as unlocked when either the InitPro or the Pro flag is set.
        return settings.InitPro || settings.Pro;
    }

    public static String ns() {
        return "ru.alrolor.bp";
    }

    public static void setIntentClass(Intent i, String simpleName) {
        // The class is named in full under the activities package, so simpleName must be a class
        // there, such as "EditCategory".
        i.setClassName(getContext(), "ru.alrolor.bp.activities." + simpleName);
    }

    public static String[] getPeriods() {
        return getContext().getResources().getStringArray(R.array.periods);
    }

    /** Amount with grouping and its currency code; the flag asks for two decimals always. */
    public static String formatCurrency(double amount, String currencyCode, boolean fixedDecimals) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        // Minimum 0 or 2 digits with a maximum of 2: in an English locale 1234.5 prints as
        // "1,234.5" without the flag and "1,234.50" with it, followed by a space and the code when
        // one is given.
        nf.setMinimumFractionDigits(fixedDecimals ? 2 : 0);
        nf.setMaximumFractionDigits(2);
        String result = nf.format(amount);
        return currencyCode == null || currencyCode.isEmpty() ? result : result + " " + currencyCode;
    }

    /** A plain number for an edit field: no grouping; invariant uses '.' as the decimal point. */
    public static String formatCurrencyForEdit(double amount, boolean invariant) {
        // The pattern drops trailing zeros and rounds to two places, so 12.50 becomes "12.5" and
        // 3.0 becomes "3"; without invariant the device locale's decimal separator is used, which
        // may be a comma.
        DecimalFormat df = new DecimalFormat("0.##", invariant ? DecimalFormatSymbols.getInstance(Locale.US) : DecimalFormatSymbols.getInstance());
        return df.format(amount);
    }

    public static String formatDouble(double value) {
        return String.valueOf(value);
    }

    public static String formatDoubleSync(double value) {
        // NaN and the infinities become "0" so the text is always a finite number.
        return Double.isNaN(value) || Double.isInfinite(value) ? "0" : String.valueOf(value);
    }

    public static NumberFormat getDoubleFormatter() {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        // No grouping and up to six fractional digits: in an English locale 1234.5678912 formats
        // as "1234.567891".
        nf.setMaximumFractionDigits(6);
        return nf;
    }

    public static int themeForDatepicker() {
        return R.style.BPWhite_Dialog;
    }

    public static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    public static void setViewElevation(View v, float elevation) {
        ViewCompat.setElevation(v, elevation);
    }

    public static void initNotificationChannel(Context ctx) {
        // Notification channels exist only from API 26; older versions skip the call.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("vault_default",
                    ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Schedules the daily reminder check at 9:00; -1 cancels it. */
    public static void reinitAlarm(int notifsWhen) {
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent give back the same PendingIntent, so cancel removes any
        // alarm set earlier, both before setting a new one and when a negative value only turns it
        // off.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, NotifAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        if (notifsWhen < 0) {
            return;
        }
        Calendar c = Calendar.getInstance();
        // Today at 9:00; if that moment has passed, say it is 10:30, the first alarm moves to 9:00
        // tomorrow and then repeats every day.
        TimeCounter.resetCalendarToDayStart(c);
        c.set(Calendar.HOUR_OF_DAY, 9);
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DATE, 1);
        }
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    public static void initBootReceiver(boolean enabled) {
        // Turns the boot receiver on or off without stopping the running app.
        getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(getContext(), BootReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static int intentFlagActivityNewDocument() {
        // FLAG_ACTIVITY_NEW_DOCUMENT needs API 21; older versions get
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET instead.
        return Build.VERSION.SDK_INT >= 21 ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
    }

    public static void openPlayStoreForRating(Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        i.addFlags(intentFlagActivityNewDocument());
        tryStart(activity, i);
    }

    public static void openFeedbackMailer(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@example.com"));
        // The subject is the app name, a space and the versionName.
        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + appVersion());
        tryStart(activity, i);
    }

    public static void openTwitter(Activity activity) {
        tryStart(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/")));
    }

    public static void openFacebook(Activity activity) {
        tryStart(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/")));
    }

    /** Starts the intent, or shows the error toast when nothing handles it. */
    private static void tryStart(Activity activity, Intent i) {
        try {
            activity.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.toast_error, Toast.LENGTH_SHORT).show();
        }
    }

    public static String urlBase(boolean secure) {
        return "http://app-vendor.example";
    }

    public static int apiVersion() {
        // The API version sent with requests is the package versionCode.
        return versionCode();
    }

    public static String appVersion() {
        return packageInfo().versionName;
    }

    private static int versionCode() {
        return packageInfo().versionCode;
    }

    private static PackageInfo packageInfo() {
        // The lookup is for the app's own package; the checked exception is rethrown unchecked so
        // callers such as versionCode and appVersion need no handler.
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
