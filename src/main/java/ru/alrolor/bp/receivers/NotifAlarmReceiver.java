/*
 * Turns an alarm broadcast into one summary notification of the payments that fall on a target
 * day. issuePaymentsNotif reads the notification settings from BpApp and works out the start of
 * the target day. It loads that day's payments from the database, keeps those that match the four
 * flags in NotifTypes, and joins them into comma-separated text with a pluralised title.
 * issueNotif posts the result under the fixed id 0, so each new summary replaces the last;
 * issueTestNotif sends canned text through the same path.
 */
package ru.alrolor.bp.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.activities.Main;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;

public class NotifAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("notifs", "onReceive");
        issuePaymentsNotif(context);
    }

    public static void issuePaymentsNotif(Context context)
    {
        // Only pro users get notifications, and a NotifsWhen of -1 or all four type flags off
        // ("0000") turns them off.
        if (!BpApp.pro()) return;
        if (BpApp.getSettings().NotifsWhen == -1 || BpApp.getSettings().NotifTypes.equals("0000")) return;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // NotifsWhen counts days ahead: 2 adds 48 hours. The reset that follows moves the time to
        // the start of that day, so date stands for the whole day.
        if (BpApp.getSettings().NotifsWhen > 0) cal.add(Calendar.HOUR_OF_DAY, 24 * BpApp.getSettings().NotifsWhen);
        TimeCounter.resetCalendarToDayStart(cal);

        // Day of week and month length are handed to checkPaymentOnDate so recurring payments can
        // be evaluated against the target day.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int maxDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int date = TimeCounter.calendarToInt(cal);

        // NotifTypes is read as four positional flags: 0 selects negative values, 1 positive
        // values, 2 unpaid payments and 3 paid ones. It must hold at least four characters or
        // charAt throws.
        boolean credit = BpApp.getSettings().NotifTypes.charAt(0) == '1';
        boolean debit = BpApp.getSettings().NotifTypes.charAt(1) == '1';
        boolean past = BpApp.getSettings().NotifTypes.charAt(2) == '1';
        boolean future = BpApp.getSettings().NotifTypes.charAt(3) == '1';

        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        // The same date is used for both bounds to fetch the candidate payments for that one day,
        // and the connection is closed before the loop.
        Payment[] rawPayments = dba.getPaymentsBetween(date, date, null);
        dba.close();

        int paymentsCount = 0;
        String detailsString = "";
        for (Payment payment : rawPayments)
        {
            // The sign of the value picks credit (negative) or debit (positive), so a value of
            // zero matches neither flag and is skipped.
            double value = TimeCounter.checkPaymentOnDate(payment, date, dayOfWeek, maxDaysInMonth);
            if ((credit && value < 0) || (debit && value > 0))
            {
                boolean paid = payment.isPaid(date);
                if ((past && !paid) || (future && paid))
                {
                    ++paymentsCount;
                    // The amount is shown without its sign, and every entry is followed by ", ".
                    detailsString = detailsString + paymentToStringForNotif(payment, Math.abs(value)) + ", ";
                }
            }
        }

        // When nothing matched, no notification is posted.
        if (paymentsCount == 0) return;

        // Drops the trailing ", ". A count above zero guarantees there is at least one entry, so
        // the substring cannot go negative.
        detailsString = detailsString.substring(0, detailsString.length() - 2);

        String title = String.valueOf(paymentsCount) + " ";
        // The plural string is chosen by count: 1 uses c_payment, 2 to 4 use c_payments, and 5 or
        // more use c_paymentss. For example, 3 matches gives "3 " followed by c_payments.
        if (paymentsCount == 1) title += context.getResources().getString(R.string.c_payment);
        else if (paymentsCount > 1 && paymentsCount < 5) title += context.getResources().getString(R.string.c_payments);
        else title += context.getResources().getString(R.string.c_paymentss);
        title += ", ";

        // The day label is c_today for 0 and c_tomorrow for 1; larger offsets show the target date
        // formatted without its year.
        if (BpApp.getSettings().NotifsWhen == 0) title += context.getResources().getString(R.string.c_today);
        else if (BpApp.getSettings().NotifsWhen == 1) title += context.getResources().getString(R.string.c_tomorrow);
        else title += Converter.getMediumDateInstanceWithoutYears().format(cal.getTime());

        issueNotif(context, title, detailsString);
    }

    /**
     * Formats the amount in the payment's currency and appends the name in parentheses only when
     * the name is non-empty.
     */
    private static String paymentToStringForNotif(Payment payment, double value)
    {
        String s = BpApp.formatCurrency(value, payment.currency, false);
        if (!TextUtils.isEmpty(payment.name)) s += " (" + payment.name + ")";
        return s;
    }

    /**
     * Posts a fixed sample notification, skipping the pro and settings checks.
     */
    public static void issueTestNotif(Context context)
    {
        String title = "In 2 days";
        String text = "$100 (credit payment), $100 (credit payment), $100 (credit payment), $100 (credit payment), $100 (credit payment), $100 (credit payment)";
        issueNotif(context, title, text);
    }

    private static void issueNotif(Context context, String title, String text)
    {
        // On Android 8 and later the notification only shows if a channel with id "vault_default"
        // exists. Auto-cancel removes the notification when it is tapped, and the timestamp is
        // hidden.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "vault_default")
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(Notification.CATEGORY_EVENT)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setShowWhen(false)
            .setAutoCancel(true);

        Intent resultIntent = new Intent(context, Main.class);
        // This extra tells Main that it was opened from a notification.
        resultIntent.putExtra("ru.alrolor.bp.fromnotif", true);

        // The back stack includes Main's declared parent activities. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses any earlier pending intent and replaces its extras.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Main.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 replaces any notification this class posted earlier.
        notificationManager.notify(0, builder.build());
    }
}
