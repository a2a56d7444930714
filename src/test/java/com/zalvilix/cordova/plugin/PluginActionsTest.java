/*
 * Calls single plugin actions on a freshly set up MainActivity through TestSupport.exec and checks
 * their effects through Robolectric shadows. The shadows show started intents, dialogs, permission
 * requests and the encoded bridge replies. Replies are matched as text: the prefix, the cb-
 * callback id, then s and the payload. A reply of "null" means the action queued nothing yet, as
 * when it first asks for a permission.
 */
package com.zalvilix.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalvilix.cloudorders.MainActivity;
import com.zalvilix.cloudorders.SplashScreenActivity;
import com.zalvilix.cloudorders.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity web;

    @Before
    public void startWebActivity() {
        web = TestSupport.startWebActivity(new Intent(app, MainActivity.class));
    }

    private BluetoothDevice paired(String address, String name) {
        // The device gets its name through its shadow, since the created instance only carries the
        // address.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void restartAppStartsLauncherInNewTask() {
        // restartapp must start SplashScreenActivity with exactly CLEAR_TASK and NEW_TASK set, so
        // the existing task is cleared.
        TestSupport.exec(web, "restartapp", "[]");
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
    }

    @Test
    public void splashScreenShowsUntilHidden() throws Exception {
        // Hiding while no splash is shown must not leave any dialog, even after 2 s of looper
        // time.
        TestSupport.exec(web, "hideplashscreen", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());

        // The stub image is copied into the files folder because showsplashscreen is given only
        // the name splash.png.
        Files.copy(Paths.get("stubs/server/CHAINO-130010.png"), new File(app.getFilesDir(), "splash.png").toPath());
        TestSupport.exec(web, "showsplashscreen", "[\"splash.png\"]");
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // Not cancelable, so back does not close it; only hideplashscreen does.
        assertFalse(shadowOf(splash).isCancelable());

        TestSupport.exec(web, "hideplashscreen", "[]");
        // Hiding is delayed: the dialog still shows after 500 ms and is gone after 1100 ms in
        // total, so the delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(splash.isShowing());
    }

    @Test
    public void deviceListSendsPairedDevices() {
        // BLUETOOTH_CONNECT is granted first so the action reads the bonded devices instead of
        // asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        devices.add(paired("00:11:22:33:44:55", "P1"));
        devices.add(paired("66:77:88:99:AA:BB", "P2"));
        // LinkedHashSet keeps insertion order, so the JSON array lists P1 before P2 as asserted.
        shadowOf(adapter).setBondedDevices(devices);
        String result = TestSupport.exec(web, "blueteethdevicelist", "[]");
        assertTrue(result, result.contains("S01 cb-blueteethdevicelist s[{\"deviceName\":\"P1\",\"deviceAddress\":\"00:11:22:33:44:55\"},"
                + "{\"deviceName\":\"P2\",\"deviceAddress\":\"66:77:88:99:AA:BB\"}]"));
    }

    @Test
    public void deviceListErrors() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Three cases in turn. With the adapter off the reply is the 本機未開啟藍牙 failure. With it on
        // but without permission there is no reply and BLUETOOTH_CONNECT is requested. With
        // permission but no bonded devices the reply is the 未找到已配對的遠程藍牙設備 failure.
        shadowOf(adapter).setEnabled(false);
        assertTrue(TestSupport.exec(web, "blueteethdevicelist", "[]").contains("F09 cb-blueteethdevicelist s本機未開啟藍牙"));

        shadowOf(adapter).setEnabled(true);
        assertEquals("null", TestSupport.exec(web, "blueteethdevicelist", "[]"));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(TestSupport.exec(web, "blueteethdevicelist", "[]").contains("F09 cb-blueteethdevicelist s未找到已配對的遠程藍牙設備"));
    }

    @Test
    public void checkPermissionsRequestsNotificationsOnlyForItsTypes() {
        // camera alone must request nothing, while all must request POST_NOTIFICATIONS as its
        // first permission.
        TestSupport.exec(web, "check_all_permissions", "[\"camera\"]");
        assertNull(shadowOf(web).getLastRequestedPermission());
        TestSupport.exec(web, "check_all_permissions", "[\"all\"]");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void quickGetLocationSendsLastKnownPosition() {
        // Without permission the action answers nothing and requests ACCESS_FINE_LOCATION, and
        // with permission but no known position it fails.
        assertEquals("null", TestSupport.exec(web, "quick_get_location", "[]"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(TestSupport.exec(web, "quick_get_location", "[]").contains("F09 cb-quick_get_location s無法取得定位資訊"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // After simulateLocation the reply carries the last known position, and 25.0330 appears as
        // 25.033 because a double prints without trailing zeros.
        String result = TestSupport.exec(web, "quick_get_location", "[]");
        assertTrue(result, result.contains("S01 cb-quick_get_location s{\"latitude\":25.033,\"longitude\":121.5654}"));
    }
}
