package ru.alrolor.bp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.alrolor.bp.BpApp;

/** Re-arms the reminder alarm from the stored setting after a reboot. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            BpApp.reinitAlarm(BpApp.getSettings().NotifsWhen);
        }
    }
}
