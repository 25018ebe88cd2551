/*
 * Exercises the settings screen, the passcode lock, fingerprint unlock, payment reminders and the
 * About screen under Robolectric. Each test puts its state into BpApp settings or the database
 * before building an activity, drives it through clicks and lifecycle calls, then reads results
 * back from reloaded settings, the database and the shadow services. The private helpers find the
 * preferences fragment, click an entry and drain the main looper, or hand a list entry a value
 * through its change listener. The Password helper taps digit buttons and waits out the screen's
 * delayed work.
 */
package ru.alrolor.bp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import ru.alrolor.bp.activities.About;
import ru.alrolor.bp.activities.Main;
import ru.alrolor.bp.activities.Password;
import ru.alrolor.bp.activities.Preferences;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.fragments.FragPreferences;
import ru.alrolor.bp.receivers.BootReceiver;
import ru.alrolor.bp.receivers.NotifAlarmReceiver;

/** Settings, passcode lock, reminders, About. */
public class SettingsTest extends AppTest {

    /**
     * Looks the fragment up by its container id, so the activity must already be set up.
     */
    private static FragPreferences prefs(Preferences p) {
        return (FragPreferences) p.getSupportFragmentManager().findFragmentById(R.id.preferences_fragment);
    }

    private static void click(FragPreferences f, String key) {
        Preference p = f.findPreference(key);
        p.performClick();
        // Runs the work the click posted, so any dialog it opens or activity it starts is visible
        // to the assertions that follow.
        ShadowLooper.idleMainLooper();
    }

    private static void choose(FragPreferences f, String key, String value) {
        ListPreference p = (ListPreference) f.findPreference(key);
        // Applies the value only when the entry's change listener accepts it, the same order a
        // user's pick takes. A rejected value leaves the stored setting as it was.
        if (p.callChangeListener(value)) {
            p.setValue(value);
        }
    }

    private static Preferences openSettings() {
        // Fixes the first weekday at 0 before the screen reads it, so a later change to 1 shows up
        // in both the summary and the stored setting.
        BpApp.getSettings().setFirstWeekDay(0);
        // setup() takes the activity through creation to resume, which attaches the preferences
        // fragment that prefs() looks up.
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    @Test
    public void weekdayCalendarModeClearAndEntries() {
        TestData.account("Cash", "USD");
        Preferences p = openSettings();
        FragPreferences f = prefs(p);
        assertNotNull(f.findPreference("prefBpPro"));
        choose(f, "prefFirstWeekDay1", "1");
        choose(f, "prefCalendarMode1", "2");
        // Value "1" is expected to be shown by its entry name, so the summary follows the chosen
        // value.
        assertEquals("Monday", f.findPreference("prefFirstWeekDay1").getSummary().toString());
        // Rereads the stored preferences, so the next two assertions check what was saved and not
        // an in-memory copy.
        BpApp.reloadSettings();
        assertEquals(1, BpApp.getSettings().FirstWeekDay);
        assertEquals(2, BpApp.getSettings().CalendarMode);

        click(f, "prefCategories");
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // only the activity it started.
        assertEquals("ru.alrolor.bp.activities.Categories", Shadows.shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        click(f, "prefAbout");
        assertEquals("ru.alrolor.bp.activities.About", Shadows.shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        click(f, "prefSignIn");
        // In Lite mode the sign-in entry shows a dialog with this message instead of starting an
        // activity.
        assertEquals(p.getString(R.string.pro_dialog5), ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissed so that it is not mistaken for the latest dialog by later lookups.
        TestData.dialog().dismiss();
        click(f, "prefRate");
        assertEquals("market://details?id=ru.alrolor.bp", Shadows.shadowOf(p).getNextStartedActivity().getDataString());
        assertFalse(f.findPreference("prefChangeEmail").isEnabled());

        click(f, "prefClear");
        // press() also runs queued background tasks, so the clearing is finished before the
        // database is opened below.
        TestData.press(BUTTON_POSITIVE);
        DBA db = new DBA(BpApp.getContext()).open();
        assertEquals(0, db.getAllAccounts().length);
        db.close();
        // With every account gone, Main is expected to send the user to Start, the same path a
        // fresh install takes.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("ru.alrolor.bp.activities.Start", Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseFromSettingsFailsAndStaysLite() {
        FragPreferences f = prefs(openSettings());
        // The Pro entry opens a purchase dialog; confirming it is expected to end in the
        // purchase-error toast with pro() still false.
        click(f, "prefBpPro");
        TestData.press(BUTTON_POSITIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_purchase_error), ShadowToast.getTextOfLatestToast());
        assertFalse(BpApp.pro());
        // Empties the list of shown dialogs, so the count below covers only what the reminder
        // click opens.
        org.robolectric.shadows.ShadowDialog.reset();
        click(f, "prefNotifWhen");
        // Only the purchase dialog opens: no list to store a reminder choice from.
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_dialog3),
                ((TextView) TestData.dialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Each digit maps to its button through c - '0'; for example '7' - '0' = 7 selects pwd_7. Any
     * non-digit character would index outside the array.
     */
    private static void type(Password p, String digits) {
        int[] ids = {R.id.pwd_0, R.id.pwd_1, R.id.pwd_2, R.id.pwd_3, R.id.pwd_4, R.id.pwd_5, R.id.pwd_6, R.id.pwd_7, R.id.pwd_8, R.id.pwd_9};
        for (char c : digits.toCharArray()) {
            p.findViewById(ids[c - '0']).performClick();
        }
        // Advances the clock by 600 ms, so the work the screen delays after a full PIN, such as
        // checking it or clearing the dots, runs before the assertions.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void passcodeLocksOnLeavingAndUnlocks() {
        BpApp.getSettings().setFirstWeekDay(0);
        // The controller is kept, unlike in openSettings(), so the test can stop and restart this
        // screen later.
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        // Pro is set before the passcode entry is clicked; the click is then expected to start the
        // Password screen.
        BpApp.getSettings().setPro(true);
        click(prefs(settings.get()), "prefPassword");
        // Builds the Password screen from the intent the settings screen started, so it gets the
        // same extras.
        ActivityController<Password> set = Robolectric.buildActivity(Password.class, Shadows.shadowOf(settings.get()).getNextStartedActivity()).setup();
        // The first entry picks the PIN and the second confirms it; only after the matching second
        // entry does the screen finish and store "1234".
        type(set.get(), "1234");
        type(set.get(), "1234");
        assertTrue(set.get().isFinishing());
        assertEquals("1234", BpApp.getSettings().Password);
        // Closing the setup screen must not lock the app, because the settings screen is still
        // showing.
        set.pause().stop().destroy();
        assertFalse(BpApp.getSettings().IsLocked);

        // Leaving the app: the last visible screen stops; coming back goes to Password.
        settings.pause().stop();
        assertTrue(BpApp.getSettings().IsLocked);
        // Returning to the locked app is expected to start Password from the settings screen's
        // resume.
        settings.start().resume();
        Intent lock = Shadows.shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("ru.alrolor.bp.activities.Password", lock.getComponent().getClassName());

        Password unlock = Robolectric.buildActivity(Password.class, lock).setup().get();
        // A wrong PIN keeps the screen open and the app locked.
        type(unlock, "9999");
        assertFalse(unlock.isFinishing());
        assertTrue(BpApp.getSettings().IsLocked);
        // A wrong PIN, then backspace before its red dots clear.
        for (int i = 0; i < 4; i++) {
            unlock.findViewById(R.id.pwd_9).performClick();
        }
        // The backspace comes before the 600 ms idle, so it is handled while the wrong entry is
        // still being shown.
        unlock.findViewById(R.id.pwd_bs_pin).performClick();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(unlock.isFinishing());
        // The right PIN then unlocks and closes the screen, so the backspace did not leave a stray
        // digit behind.
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertFalse(BpApp.getSettings().IsLocked);

        // Removing the passcode turns the lock off.
        click(prefs(settings.get()), "prefPassword");
        // Clicking the entry while a passcode is set clears it to an empty string instead of
        // opening Password.
        assertEquals("", BpApp.getSettings().Password);
        settings.pause().stop();
        // With an empty passcode, stopping the last screen no longer locks.
        assertFalse(BpApp.getSettings().IsLocked);
    }

    @Test
    public void noPasscodeNoLockAndLockMenuLocksAtOnce() {
        ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
        // With no passcode set, stopping the only visible screen leaves the app unlocked.
        about.pause().stop();
        assertFalse(BpApp.getSettings().IsLocked);

        BpApp.getSettings().setPassword("1234");
        // An account exists so that Main stays open instead of redirecting to Start.
        TestData.account("Cash", "USD");
        BpApp.getSettings().setFirstWeekDay(1);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        BpApp.getSettings().setPro(true);
        // The lock menu item locks at once and finishes Main, without waiting for the screen to
        // stop.
        Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_lock);
        assertTrue(BpApp.getSettings().IsLocked);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fingerprintUnlocks() {
        BpApp.getSettings().setPassword("1234");
        BpApp.getSettings().setIsLocked(true);
        android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(BpApp.getContext());
        // Writes the fingerprint setting straight to the default shared preferences, then reloads
        // it, because the settings object keeps its own copy.
        sp.edit().putBoolean("prefUseFingerprint", true).commit();
        BpApp.reloadSettings();
        Context ctx = RuntimeEnvironment.getApplication();
        // Gives the shadows a secure keyguard, the fingerprint permission, detected hardware and
        // one enrolled fingerprint, so the Password screen can start fingerprint authentication
        // when it is set up.
        Shadows.shadowOf((android.app.KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fm = Shadow.extract(ctx.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        Password p = Robolectric.buildActivity(Password.class).setup().get();
        // Delivers a success to the authentication callback the Password screen registered.
        fm.authenticationSucceeds();
        // The unlock and finish are checked after 300 ms of main-looper time, which covers any
        // delayed step after the success.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(BpApp.getSettings().IsLocked);
        assertTrue(p.isFinishing());
    }

    @Test
    public void remindersScheduleNotifyAndCancel() {
        Account cash = TestData.account("Cash", "USD");
        // Two payments both fall on tomorrow, day(1): an expense of -70 and an income of 15, each
        // named "p" plus its amount.
        TestData.payment(cash, -70, TestData.day(1), TestData.day(1), 0);
        TestData.payment(cash, 15, TestData.day(1), TestData.day(1), 0);
        BpApp.getSettings().setPro(true);
        Preferences p = openSettings();
        BpApp.getSettings().setPro(true);
        FragPreferences f = prefs(p);
        AlarmManager am = (AlarmManager) BpApp.getContext().getSystemService(Context.ALARM_SERVICE);
        // Choosing value 1 is expected to schedule an alarm and enable BootReceiver, so reminders
        // survive a reboot.
        choose(f, "prefNotifWhen", "1");
        assertNotNull(Shadows.shadowOf(am).getNextScheduledAlarm());
        ComponentName boot = new ComponentName(BpApp.getContext(), BootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, BpApp.getContext().getPackageManager().getComponentEnabledSetting(boot));
        BpApp.reloadSettings();
        assertEquals(1, BpApp.getSettings().NotifsWhen);

        BpApp.getSettings().setNotifTypes("1011");
        // Calls the receiver directly, as the alarm would when it fires.
        new NotifAlarmReceiver().onReceive(BpApp.getContext(), new Intent());
        NotificationManager nm = (NotificationManager) BpApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("vault_default", n.getChannelId());
        // Two payments are due tomorrow, yet the title counts one, so the notification types just
        // set decide which payments are counted.
        assertEquals("1 payment, Tomorrow", Shadows.shadowOf(n).getContentTitle().toString());
        // The text holds the -70 payment's name, "p-70.0", from TestData.payment.
        assertTrue(Shadows.shadowOf(n).getContentText().toString().contains("p-70.0"));

        // Clears the alarms, so the next assertion can only pass if the boot receiver schedules
        // one itself.
        Shadows.shadowOf(am).getScheduledAlarms().clear();
        new BootReceiver().onReceive(BpApp.getContext(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(Shadows.shadowOf(am).getNextScheduledAlarm());

        // Value -1 is expected to cancel the alarm and disable BootReceiver again.
        choose(f, "prefNotifWhen", "-1");
        assertNull(Shadows.shadowOf(am).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, BpApp.getContext().getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void aboutShowsStatusAndStartsIntents() {
        About a = Robolectric.buildActivity(About.class).setup().get();
        // Without Pro the status line shows the locked-version text.
        assertEquals(a.getString(R.string.version_pro_locked), ((TextView) a.findViewById(R.id.about_txt_status)).getText().toString());
        a.findViewById(R.id.about_btn_email).performClick();
        assertEquals("mailto:developer@example.com", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.about_btn_twitter).performClick();
        // The button is only checked for its ACTION_VIEW action, not for its data.
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.about_btn_apps).performClick();
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://search"));
        // From here startActivity throws when no activity resolves the intent, so the Facebook
        // button takes its failure path and shows the error toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.about_btn_facebook).performClick();
        assertEquals(a.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
    }
}
