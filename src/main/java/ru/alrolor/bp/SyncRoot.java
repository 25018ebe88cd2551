/*
 * A lazily created single instance shares a wake lock and a restart flag across the app, reached
 * through instance(). Both start as null and false.
 */
package ru.alrolor.bp;

import android.os.PowerManager;

/** класс для проверкии состояния синхронизации по всему приложению */
public class SyncRoot {
    private static SyncRoot mInstance;
    private PowerManager.WakeLock wlock;
    /**
     * A public field that any caller can read or change directly.
     */
    public boolean restart;

    private SyncRoot(){
        wlock = null;
        restart = false;
    }

    public static SyncRoot instance(){
        if(mInstance == null){
            mInstance = new SyncRoot();
        }
        return mInstance;
    }

    public PowerManager.WakeLock getWakelock(){
        return wlock;
    }

    public void setWakeLock(PowerManager.WakeLock wlock){
        this.wlock = wlock;
    }
}
