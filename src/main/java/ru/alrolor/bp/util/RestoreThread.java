/*
 * Runs Backup.performRestore for the given file on a background thread and reloads the settings
 * afterwards so the restored values take effect. It then sends the handler a message holding
 * "total" as 100 and the integer restore result.
 */
package ru.alrolor.bp.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.data.Backup;

public class RestoreThread extends Thread
{
    Handler mHandler;
    String restoreFilename;

    public RestoreThread(Handler h, String filename)
    {
        mHandler = h;
        restoreFilename = filename;
    }

    public void run()
    {
        // When the filename is null or empty, no restore is attempted and the reported result
        // stays 0.
        int result = 0;
        if (!TextUtils.isEmpty(restoreFilename))
        {
            result = Backup.performRestore(restoreFilename);
            BpApp.reloadSettings();
        }
        // Clearing the filename makes any later run of this object skip the restore.
        restoreFilename = "";

        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("total", 100);
        b.putInt("result", result);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
}
