package com.fentelio.unity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.fentelio.systemuxmanager.SystemUXManager;

/**
 * Opens the Android Wi-Fi settings panel, either through the admin agent or directly.
 *
 * When opening settings directly, {@link #openSettings} can pause the MDM-lite watchdog
 * (stopWatchdogService) so it does not pull focus away from the panel. It is resumed by
 * an explicit {@link #resumeWatchdog} call, or by a safety timer (at least 30 seconds)
 * in case FenteLio never comes back.
 */
public final class FenteLioWifiSettings {
    private static final String TAG = "FenteLioWifiSettings";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static boolean watchdogPaused = false;
    private static Runnable pendingResume = null;

    private FenteLioWifiSettings() { }

    public static String openViaAgent(Activity activity) {
        try {
            Intent broadcast = new Intent("com.fentelio.agent.OPEN_WIFI");
            broadcast.setPackage("com.fentelio.agent");
            // A successful send only means the broadcast went out, not that the agent opened
            // anything.
            activity.sendBroadcast(broadcast);
            Log.i(TAG, "OPEN_WIFI sent to the admin agent");
            return "agent";
        }  catch (Throwable t) {
            Log.w(TAG, "OPEN_WIFI broadcast failed: " + t);
            return "failed:agent_broadcast";
        }
    }

    public static synchronized String openSettings(Activity activity, boolean pauseWatchdog, long safetyMs) {
        // The pause happens before the panel starts, so the watchdog cannot pull focus while it
        // appears.
        if (pauseWatchdog) {
            pauseWatchdog(safetyMs);
        }
        try {
            Intent settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(settings);
            Log.i(TAG, "Started ACTION_WIFI_SETTINGS" + (pauseWatchdog ? " (watchdog paused)" : ""));
            return "settings";
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Nothing handles ACTION_WIFI_SETTINGS on this OS");
            // The panel never opened, so undo the pause now instead of waiting for the timer.
            resumeWatchdog("no Wi-Fi settings");
            return "failed:no_wifi_settings";
        } catch (Throwable t) {
            Log.w(TAG, "ACTION_WIFI_SETTINGS failed: " + t);
            resumeWatchdog("open failed");
            return "failed:" + t.getClass().getSimpleName();
        }
    }

    private static void pauseWatchdog(long safetyMs) {
        try {
            SystemUXManager.stopWatchdogService();
            // Set only after the stop succeeds, so resumeWatchdog never starts a watchdog this
            // class did not stop. The timer is still armed if the stop fails.
            watchdogPaused = true;
            Log.i(TAG, "MDM-lite watchdog paused while Wi-Fi settings are open");
        } catch (Throwable t) {
            Log.w(TAG, "could not pause the watchdog: " + t);
        }
        // Cancel any earlier timer so that repeated opens leave only one pending resume, timed
        // from the latest call.
        if (pendingResume != null) {
            MAIN.removeCallbacks(pendingResume);
        }
        pendingResume = new Runnable() {
            @Override public void run() {
                resumeWatchdog("timer: FenteLio never came back");
            }
        };
        // Delays below 30 seconds, including zero or negative values, are raised to 30 seconds:
        // 5000 ms becomes 30000 ms, and 120000 ms stays 120000 ms.
        MAIN.postDelayed(pendingResume, Math.max(30000L, safetyMs));
    }

    /** Cancels the safety timer and restarts the watchdog if it was paused. */
    public static synchronized void resumeWatchdog(String reason) {
        if (pendingResume != null) {
            MAIN.removeCallbacks(pendingResume);
            pendingResume = null;
        }
        if (!watchdogPaused) {
            return;
        }
        // Cleared before the restart attempt, so a failed restart is not retried by later calls.
        watchdogPaused = false;
        try {
            SystemUXManager.startWatchdogService();
            Log.i(TAG, "MDM-lite watchdog resumed (" + reason + ")");
        } catch (Throwable t) {
            Log.w(TAG, "could not resume the watchdog: " + t);
        }
    }

    /** Whether the watchdog is currently paused by this class. */
    public static synchronized boolean isWatchdogPaused() {
        return watchdogPaused;
    }

    /**
     * Whether the package manager can resolve the given package. False means
     * "could not confirm", not necessarily "not installed".
     */
    public static boolean isPackageVisible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Current SSID without surrounding quotes, or null. Requires ACCESS_FINE_LOCATION;
     * null means "could not read it", not "no Wi-Fi".
     */
    public static String connectedSsid(Context context) {
        try {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return null;
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null) return null;
            String ssid = info.getSSID();
            if (ssid == null) return null;
            // The length check keeps a lone quote character from reaching substring. For example,
            // "\"Home\"" becomes "Home", and an unquoted value is returned unchanged.
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // "<unknown ssid>" is the platform placeholder returned when the real name cannot be
            // read.
            if (ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
                return null;
            }
            return ssid;
        } catch (Throwable t) {
            return null;
        }
    }
}
