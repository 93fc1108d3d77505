/*
 * Shows the preference screen from the main preference resource and routes every change to one
 * listener, which copies each new value as an integer into a private SharedPreferences file
 * through one shared editor. Turning the ear-spoofing switch on or off also starts or stops a
 * low-latency BLE scan on the scanning service's static scanner. Battery-period and tap-action
 * changes send `AirpodScanningService` an intent with `timer_command` 2 after the value is
 * committed. Tap-action changes are also pushed into the shared `DeviceInfo` object. The
 * battery-box checkbox is enabled only when `DeviceInfo` reports a nonzero pro version.
 */
package com.jaldafen.android.podroidpro;

import android.app.AlertDialog;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    public static String TAG = "SettingsActivity";
    PreferenceScreen screen;
    /**
     * One editor is opened in `onCreate` and reused by every branch of `onPreferenceChange`, each
     * of which commits right away.
     */
    SharedPreferences.Editor editor;
    CheckBoxPreference battery_notification_preference;
    SwitchPreference ear_spoofing_preference;
    ListPreference battery_period_preference;
    CheckBoxPreference battery_box_preference;
    ListPreference double_tab;
    ListPreference triple_tab;
    ListPreference hexa_tab;
    ListPreference quad_tab;


    SharedPreferences sf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preference);

        screen = getPreferenceScreen();
        sf = getSharedPreferences(String.format(getString(R.string.airpod_settings_file)), MODE_PRIVATE);
        editor = sf.edit();

        double_tab = (ListPreference)screen.findPreference("key_double_tab");
        triple_tab = (ListPreference)screen.findPreference("key_triple_tab");
        quad_tab = (ListPreference)screen.findPreference("key_quad_tab");
        hexa_tab = (ListPreference)screen.findPreference("key_hexa_tab");
        ear_spoofing_preference = (SwitchPreference) screen.findPreference("autoUpdate");
        battery_period_preference = (ListPreference) screen.findPreference("battery_update_period");
        battery_box_preference = (CheckBoxPreference) screen.findPreference("show_battery_box");


        // A pro-version value of 0 greys out the box option; any other value enables it, so this
        // depends on `DeviceInfo` being filled before the screen opens.
        if( DeviceInfo.get_airpod_info().get_is_pro_version() == 0 )
        { battery_box_preference.setEnabled( false);}
        else { battery_box_preference.setEnabled(true); }


        // All seven preferences share this activity as their listener, and `onPreferenceChange`
        // tells them apart by reference comparison against these fields.
        ear_spoofing_preference.setOnPreferenceChangeListener(this);
        battery_period_preference.setOnPreferenceChangeListener(this);
        battery_box_preference.setOnPreferenceChangeListener(this);
        double_tab.setOnPreferenceChangeListener(this);
        triple_tab.setOnPreferenceChangeListener(this);
        quad_tab.setOnPreferenceChangeListener(this);
        hexa_tab.setOnPreferenceChangeListener(this);

    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {


        // ear stem spoofing
        if (preference == ear_spoofing_preference)
        {

            // A `SwitchPreference` delivers its new state as a `Boolean`, which is unboxed here.
            boolean check = (boolean) obj;
            Log.e(TAG,"[SETTINGS] EAR SPOOFING" + check);
            // The dialog is non-blocking, and its OK button does nothing beyond closing it. The
            // flag is stored and the scan started at once, whatever the user does with the dialog.
            if( check ==true)
            {  new AlertDialog.Builder(this)
                        .setTitle("WARNING")
                        .setMessage(getString(R.string.warning))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                // The switch state is stored as an int, 1 for on and 0 for off, not as a boolean.
                editor.putInt(String.format(getString(R.string.airpod_ear_spoofing)),1);
                editor.commit();



                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Android L (lollipop, sdk 21)
                    Log.e(TAG, "location search start");
                    // If the service has not set its scanner yet, the null check makes this a
                    // no-op, and nothing retries the scan later.
                    if (AirpodScanningService.m_lescanner != null) {
                        // Uses the service's own filters and its location-based callback. The
                        // report delay of 2 ms is nonzero, so results may be delivered in batches.
                        AirpodScanningService.m_lescanner.startScan(AirpodScanningService.filters,new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(2).build(),AirpodScanningService.m_scan_callback_location_based);
                    }
                }

            }
            if( check == false)
            {

                // The version check keeps the API 21 BLE scanner calls off older devices. Stopping
                // requires the same callback object that was used to start the scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Android L (lollipop, sdk 21)
                    Log.e(TAG, "location search stop");
                    if (AirpodScanningService.m_lescanner != null) {
                        AirpodScanningService.m_lescanner.stopScan(AirpodScanningService.m_scan_callback_location_based);
                    }}

                editor.putInt(String.format(getString(R.string.airpod_ear_spoofing)),0);
                editor.commit();



            }

        }

        else if(preference == battery_period_preference)
        { String value = (String) obj;
            Log.e(TAG,"[SETTINGS] BATTERY NOTIFICATION = " + value);
            // The list entry value is an index mapped to a stored period, for example "3" is
            // stored as 30. Any value other than "0" to "4" stores nothing, but the service intent
            // below is still sent.
            switch(value)
            {
                case "0":
                    editor.putInt(String.format(getString(R.string.airpod_update_period)),0);
                    editor.commit();
                    break;
                case "1":
                    editor.putInt(String.format(getString(R.string.airpod_update_period)),10);
                    editor.commit();
                    break;
                case "2":
                    editor.putInt(String.format(getString(R.string.airpod_update_period)),20);
                    editor.commit();
                    break;
                case "3":
                    editor.putInt(String.format(getString(R.string.airpod_update_period)),30);
                    editor.commit();
                    break;
                case "4":
                    editor.putInt(String.format(getString(R.string.airpod_update_period)),60);
                    editor.commit();
                    break;





            }
            // Sent after the commit, so the service sees the new period whenever it reads the
            // file. On Android O and later, `startForegroundService` is used, and the service must
            // then call `startForeground` promptly.
            Intent timerIntent = new Intent(getApplicationContext(), AirpodScanningService.class);
            timerIntent.putExtra("timer_command",2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(timerIntent);

            } else {
                startService(timerIntent);
            }
        }
        else if(preference == battery_box_preference){
            boolean check = (boolean) obj;
            Log.e(TAG,"[SETTINGS] BOX SHOWING = " + check);

            // Stored as 1 or 0 under the battery-box key, using the same int convention as ear
            // spoofing.
            if( check == true)
            {  editor.putInt(String.format(getString(R.string.airpod_battery_box)),1);
                editor.commit(); }
            else if(check == false )
            { editor.putInt(String.format(getString(R.string.airpod_battery_box)),0);
                editor.commit(); }
        }
        else if(preference==double_tab || preference==triple_tab || preference == quad_tab || preference == hexa_tab)
        { String preference_string = "";
            String key_action = (String) obj;
            if(preference==double_tab)
            {   preference_string = getString(R.string.airpod_double_check_event);
                // `Integer.parseInt` throws `NumberFormatException` on a non-numeric entry value,
                // and nothing here catches it.
                DeviceInfo.get_airpod_info().set_double_tab_event(Integer.parseInt(key_action));
            }
            else if(preference==triple_tab)
            { DeviceInfo.get_airpod_info().set_triple_tab_event(Integer.parseInt(key_action));
                preference_string = getString(R.string.airpod_triple_check_event);
            }
            else if(preference==quad_tab)
            {DeviceInfo.get_airpod_info().set_quad_tab_event(Integer.parseInt(key_action));
                preference_string = getString(R.string.airpod_quad_check_event);
            }
            else if(preference==hexa_tab)
            { DeviceInfo.get_airpod_info().set_hexa_tab_event(Integer.parseInt(key_action));
                preference_string = getString(R.string.airpod_hexa_check_event);
            }
            Log.e(TAG,"[SETTINGS] TOUCH ACTION = " + key_action + ","+preference_string);

            // The same string is parsed again so that one `putInt` can serve all four tap
            // branches.
            int action =  Integer.parseInt(key_action);
            editor.putInt(preference_string,action);
            editor.commit();
            try{
                // Only the toast is guarded; the commit above has already happened.
                Toast.makeText(getApplicationContext(), "Setting will modify next pairing:)", Toast.LENGTH_SHORT).show();
            } catch (Exception e) { e.printStackTrace(); }
            Intent timerIntent = new Intent(getApplicationContext(), AirpodScanningService.class);
            timerIntent.putExtra("timer_command",2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(timerIntent);

            } else {
                startService(timerIntent);
            }
        }


        // Every branch returns true, so the framework always accepts the change and the preference
        // also keeps its own stored value, alongside the copy written to `sf`.
        return true;
    }

}
