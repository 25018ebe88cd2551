/*
 * Runs Backup.performBackup off the UI thread with a comma delimiter and the debug flag, then
 * sends the handler a message whose bundle holds "total" as 100 and the second element of the
 * returned array as "result".
 */
package ru.alrolor.bp.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.alrolor.bp.data.Backup;

public class BackupThread extends Thread
{
    Handler mHandler;
    boolean debug = false;

    public BackupThread(Handler h)
    {
        mHandler = h;
    }

    public BackupThread(Handler h, boolean debugMode)
    {
        mHandler = h;
        debug = debugMode;
    }

    public void run()
    {
        String delims = ",";
        // The returned array must have at least two elements, because result[1] is read below.
        String[] result = Backup.performBackup(delims, debug);

        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("total", 100);
        b.putString("result", result[1]);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
}
