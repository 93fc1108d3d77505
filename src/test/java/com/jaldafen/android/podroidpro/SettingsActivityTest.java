/*
 * Opens the settings screen and calls onPreferenceChange directly on its preference fields. It
 * then checks what each change leaves in the settings file, in DeviceInfo, on the LE scanner and
 * in the service start queue. Period and double-tap changes end by sending the scanning service
 * timer_command 2. The tap keys are read back by the service's set_preference after DeviceInfo is
 * reset.
 */
package com.jaldafen.android.podroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        settings = TestSupport.settings();
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Pops the oldest started service, so each call must follow the change that sent it.
     */
    private void assertTimerCommand2Sent() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(AirpodScanningService.class.getName(), sent.getComponent().getClassName());
        assertEquals(2, sent.getIntExtra("timer_command", 0));
    }

    @Test
    public void settingsStoreEachChangeAndTellTheScanningService() {
        // Bluetooth is on and m_lescanner is set, so turning spoofing on can register the
        // location-based callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        AirpodScanningService.m_lescanner = scanner;
        SettingsActivity activity = open();

        // Turning spoofing on shows a WARNING dialog, stores 1 and registers the callback; turning
        // it off stores 0 and removes the callback.
        activity.onPreferenceChange(activity.ear_spoofing_preference, true);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("WARNING", shadowOf(warning).getTitle().toString());
        assertEquals(1, settings.getInt("airpod_ear_spoofing", -1));
        assertTrue(shadowOf(scanner).getScanCallbacks().contains(AirpodScanningService.m_scan_callback_location_based));
        activity.onPreferenceChange(activity.ear_spoofing_preference, false);
        assertEquals(0, settings.getInt("airpod_ear_spoofing", -1));
        assertFalse(shadowOf(scanner).getScanCallbacks().contains(AirpodScanningService.m_scan_callback_location_based));

        // List value "3" is stored as 30.
        activity.onPreferenceChange(activity.battery_period_preference, "3");
        assertEquals(30, settings.getInt("airpod_update_period", -1));
        assertTimerCommand2Sent();

        // Booleans are stored as the ints 0 and 1.
        activity.onPreferenceChange(activity.battery_box_preference, false);
        assertEquals(0, settings.getInt("airpod_battery_box", -1));
        activity.onPreferenceChange(activity.battery_box_preference, true);
        assertEquals(1, settings.getInt("airpod_battery_box", -1));

        // A tap choice goes into both the settings file and DeviceInfo.
        activity.onPreferenceChange(activity.double_tab, "3");
        assertEquals(3, settings.getInt("airpod_double_check_event", -1));
        assertEquals(3, DeviceInfo.get_airpod_info().get_double_tab_event());
        assertTimerCommand2Sent();
    }

    @Test
    public void periodListMapsToMinutesAndTheScanningServiceReadsBackEveryTapKey() {
        SettingsActivity activity = open();
        String[] values = {"0", "1", "2", "3", "4"};
        // Minutes stored for each list value, in the same order.
        int[] minutes = {0, 10, 20, 30, 60};
        for (int i = 0; i < values.length; i++) {
            activity.onPreferenceChange(activity.battery_period_preference, values[i]);
            assertEquals(minutes[i], settings.getInt("airpod_update_period", -1));
        }
        // A value outside the list falls back to 60.
        activity.onPreferenceChange(activity.battery_period_preference, "9");
        assertEquals(60, settings.getInt("airpod_update_period", -1));

        activity.onPreferenceChange(activity.double_tab, "1");
        activity.onPreferenceChange(activity.triple_tab, "2");
        activity.onPreferenceChange(activity.quad_tab, "5");
        activity.onPreferenceChange(activity.hexa_tab, "7");
        assertEquals(5, DeviceInfo.get_airpod_info().get_quad_tab_event());
        assertEquals(7, DeviceInfo.get_airpod_info().get_hexa_tab_event());
        // Reset wipes DeviceInfo, so the values below can only come from the settings file through
        // set_preference.
        TestSupport.reset();
        AirpodScanningService service = Robolectric.buildService(AirpodScanningService.class).create().get();
        service.set_preference();
        DeviceInfo info = DeviceInfo.get_airpod_info();
        assertEquals(1, info.get_double_tab_event());
        assertEquals(2, info.get_triple_tab_event());
        assertEquals(5, info.get_quad_tab_event());
        assertEquals(7, info.get_hexa_tab_event());
    }

    @Test
    public void popupBoxIsEnabledOnlyInPro() {
        // The box setting stays disabled until DeviceInfo is marked pro with 1.
        assertFalse(open().battery_box_preference.isEnabled());
        DeviceInfo.get_airpod_info().set_is_pro_version(1);
        assertTrue(open().battery_box_preference.isEnabled());
    }
}
