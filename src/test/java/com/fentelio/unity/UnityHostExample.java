/*
 * Runs each plug-in call once, in the order a Unity script would, on a faked device with a
 * connected network, the location permission and the agent installed, and prints every result. The
 * system properties ssid, safetyMs and package override the network name, the safety timer length
 * and the package probed for visibility.
 */
package com.fentelio.unity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays Unity's part: calls the plug-in as a Unity script would, on a Robolectric Activity
 * standing in for Unity's player activity. The README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device's part: a connected network, the location permission and the admin agent.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(System.getProperty("ssid", "FenteLio-Lab"));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.fentelio.agent";
        shadowOf(activity.getPackageManager()).installPackage(agent);

        // Long.parseLong makes a non-numeric safetyMs end the run with NumberFormatException
        // before any plug-in call.
        long safetyMs = Long.parseLong(System.getProperty("safetyMs", "60000"));
        // Defaults to the agent installed above, so visibility prints true unless another package
        // is named.
        String packageName = System.getProperty("package", "com.fentelio.agent");
        System.out.println("openViaAgent -> " + FenteLioWifiSettings.openViaAgent(activity));
        System.out.println("openSettings(true, " + safetyMs + ") -> "
                + FenteLioWifiSettings.openSettings(activity, true, safetyMs));
        // Printed straight after openSettings(true, ...), so this shows true unless the launch
        // failed.
        System.out.println("isWatchdogPaused -> " + FenteLioWifiSettings.isWatchdogPaused());
        System.out.println("isPackageVisible(" + packageName + ") -> "
                + FenteLioWifiSettings.isPackageVisible(activity, packageName));
        System.out.println("connectedSsid -> " + FenteLioWifiSettings.connectedSsid(activity));
        // Resuming before the run ends restarts the watchdog and cancels the safety timer, so the
        // last line prints false.
        FenteLioWifiSettings.resumeWatchdog("FenteLio is back");
        System.out.println("resumeWatchdog(\"FenteLio is back\") -> done");
        System.out.println("isWatchdogPaused -> " + FenteLioWifiSettings.isWatchdogPaused());
    }
}
