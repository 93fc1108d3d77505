package com.jaldafen.android.podroidpro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Resets the app's static state between tests and builds the buds' advertisements. */
final class TestSupport {
    private TestSupport() {
    }

    static void reset() {
        ReflectionHelpers.setStaticField(DeviceInfo.class, "airpod_info", ReflectionHelpers.callConstructor(DeviceInfo.class));
        AirpodScanningService.m_lescanner = null;
        AirpodScanningService.context = null;
        AirpodScanningService.filters = null;
        AirpodScanningService.touch_time = 0;
        AirpodScanningService.spoof_time = 0;
        AirpodScanningService.candi_find = true;
        AirpodScanningService.builder = null;
        AirpodScanningService.is_paused = false;
        AirpodScanningService.retry_cnt = 0;
        AirpodAudioService.next_event = 0;
        AirpodAudioService.prev_event = 0;
        CustomTouchAction.isRunning = 0;
        MainActivity.first_boot = true;
        MainActivity._Main_Activity = null;
    }

    /** Whether the app logged this message since the log was last cleared. */
    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /** The host's Bluetooth on, with a headset proxy that has the buds at this address connected. */
    static BluetoothHeadset connectBuds(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice(address));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return headset;
    }

    static SharedPreferences settings() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.airpod_settings_file), Context.MODE_PRIVATE);
    }

    /**
     * The 27 bytes after Apple's company id (0x004C) in the buds' advertisement, starting 07 19.
     * Levels are tenths (0xF unknown); charging holds left 4, right 2, case 1; ear is the nibble
     * whose bits 3 and 1 say both buds are in.
     */
    static byte[] payload(int left, int right, int box, int charging, int ear) {
        byte[] data = new byte[27];
        data[0] = 0x07;
        data[1] = 0x19;
        data[5] = (byte) ear;
        data[6] = (byte) ((left << 4) | right);
        data[7] = (byte) ((charging << 4) | box);
        return data;
    }

    static ScanResult advert(String address, int rssi, byte[] payload) {
        byte[] record = new byte[payload.length + 4];
        record[0] = (byte) (payload.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 0x4C;
        System.arraycopy(payload, 0, record, 4, payload.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), rssi, 0);
    }

    static ScanResult advert(String address, int rssi, int left, int right, int box, int charging, int ear) {
        return advert(address, rssi, payload(left, right, box, charging, ear));
    }
}
