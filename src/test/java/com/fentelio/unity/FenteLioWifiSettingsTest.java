/*
 * Drives the static FenteLioWifiSettings API on a Robolectric activity. It checks the agent
 * broadcast, the Wi-Fi settings launch, the watchdog pause with its safety timer, package
 * visibility and SSID reading. Timers move only when a test idles the main looper by hand, so each
 * timing test reads the pause state at exact millisecond points. The pause state is static and
 * outlives a single test, which is why tearDown resumes it.
 */
package com.fentelio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FenteLioWifiSettingsTest {
    private Activity activity;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() {
        // Clears any pause and pending safety timer a test left behind, so the static state cannot
        // leak into the next test.
        FenteLioWifiSettings.resumeWatchdog("test over");
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then; this is the
        // only way the safety timer fires here.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private void connect(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        // Fine location is granted because connectedSsid returns null without it, as the last test
        // shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test public void openViaAgentBroadcastsToTheAgent() {
        // The return value names the route taken, and the broadcast is explicit, aimed at the
        // agent package rather than any receiver.
        assertEquals("agent", FenteLioWifiSettings.openViaAgent(activity));
        Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.fentelio.agent.OPEN_WIFI", sent.getAction());
        assertEquals("com.fentelio.agent", sent.getPackage());
    }

    @Test public void openSettingsStartsTheWifiPanelWithoutPausing() {
        assertEquals("settings", FenteLioWifiSettings.openSettings(activity, false, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
        // With pause false the launch still carries FLAG_ACTIVITY_NEW_TASK, but the watchdog is
        // left running.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(FenteLioWifiSettings.isWatchdogPaused());
    }

    @Test public void watchdogPausesWhileOpenAndResumesOnRequest() {
        assertEquals("settings", FenteLioWifiSettings.openSettings(activity, true, 60000));
        assertTrue(FenteLioWifiSettings.isWatchdogPaused());
        FenteLioWifiSettings.resumeWatchdog("back");
        assertFalse(FenteLioWifiSettings.isWatchdogPaused());
        // Robolectric reports Duration.ZERO when nothing is queued, so this proves resuming also
        // cancelled the safety timer.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void safetyTimerHasA30SecondFloor() {
        FenteLioWifiSettings.openSettings(activity, true, 5000);
        // The 5000 ms request is raised to 30000, so the watchdog is still paused at 29999 ms and
        // resumes at exactly 30000.
        idle(29999);
        assertTrue(FenteLioWifiSettings.isWatchdogPaused());
        idle(1);
        assertFalse(FenteLioWifiSettings.isWatchdogPaused());
    }

    @Test public void repeatedOpenRetimesTheOneTimer() {
        FenteLioWifiSettings.openSettings(activity, true, 30000);
        idle(20000);
        // The second open at 20000 ms restarts the single timer, so it fires at 50000 rather than
        // 30000: still paused at 40000, resumed 10000 ms later.
        FenteLioWifiSettings.openSettings(activity, true, 30000);
        idle(20000);
        assertTrue(FenteLioWifiSettings.isWatchdogPaused());
        idle(10000);
        assertFalse(FenteLioWifiSettings.isWatchdogPaused());
    }

    @Test public void failedOpenUndoesThePause() {
        // With activity checking on, starting an intent that no activity handles throws, so the
        // open fails and must leave the watchdog running.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("failed:no_wifi_settings", FenteLioWifiSettings.openSettings(activity, true, 60000));
        assertFalse(FenteLioWifiSettings.isWatchdogPaused());
    }

    @Test public void packageVisibilityFollowsThePackageManager() {
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.fentelio.agent";
        shadowOf(activity.getPackageManager()).installPackage(agent);
        assertTrue(FenteLioWifiSettings.isPackageVisible(activity, "com.fentelio.agent"));
        assertFalse(FenteLioWifiSettings.isPackageVisible(activity, "com.example.none"));
    }

    @Test public void connectedSsidLosesItsQuotes() {
        // Android's getSSID reports a UTF-8 network name inside double quotes, and connectedSsid
        // strips them.
        connect("Lab-5G");
        assertEquals("Lab-5G", FenteLioWifiSettings.connectedSsid(activity));
    }

    @Test public void connectedSsidIsNullWhenItCannotBeRead() {
        // Android reports this placeholder when the name cannot be read; it and a denied location
        // permission both yield null.
        connect("<unknown ssid>");
        assertNull(FenteLioWifiSettings.connectedSsid(activity));
        connect("Lab-5G");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(FenteLioWifiSettings.connectedSsid(activity));
    }
}
