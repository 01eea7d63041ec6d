// Stand-in for FenteLio's SystemUXManager library, which on the device controls the MDM-lite
// watchdog service. The device is not rebuilt here: this only keeps whether the watchdog runs.
package com.fentelio.systemuxmanager;

import android.util.Log;

public final class SystemUXManager {
    private static final String TAG = "SystemUXManager";
    private static boolean watchdogRunning = true;

    private SystemUXManager() { }

    public static synchronized void stopWatchdogService() {
        watchdogRunning = false;
        Log.i(TAG, "watchdog stopped");
    }

    public static synchronized void startWatchdogService() {
        watchdogRunning = true;
        Log.i(TAG, "watchdog started");
    }
}
