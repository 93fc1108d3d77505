package com.jaldafen.android.podroidpro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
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

    static SharedPreferences settings() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.airpod_settings_file), Context.MODE_PRIVATE);
    }

    /**
     * The buds' advertisement as the scan sees it: Apple's manufacturer data (0x004C), 27 bytes
     * starting 07 19. Levels are tenths (0xF unknown); charging holds left 4, right 2, case 1; ear
     * is the nibble whose bits 3 and 1 say the buds are in.
     */
    static ScanResult advert(String address, int rssi, int left, int right, int box, int charging, int ear) {
        byte[] record = new byte[31];
        record[0] = 30;
        record[1] = (byte) 0xFF;
        record[2] = 0x4C;
        record[3] = 0x00;
        record[4] = 0x07;
        record[5] = 0x19;
        record[9] = (byte) ear;
        record[10] = (byte) ((left << 4) | right);
        record[11] = (byte) ((charging << 4) | box);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), rssi, 0);
    }
}
