package com.jaldafen.android.podroidpro;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AirpodBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("Podsmaster", "Connected: " + intent.getAction());

        if(intent == null || context == null)
            return;

        String action = intent.getAction();
        if(action == null)
            return;

        BluetoothDevice current_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(current_device == null)
            return;

        String name = current_device.getName();
        final Method method;
        try {

            // getAlias is public from Android 11 (getAliasName is gone there). A platform without
            // it throws NoSuchMethodException, which jumps to the catch at the end and skips all
            // handling below.
            method = current_device.getClass().getMethod("getAlias");

            // prefer the alias name when the method exists
            if(method != null) {
                // invoke may yield null. The name check in the non-AirPods branch guards that
                // case.
                name = (String) method.invoke(current_device);
            }

            DeviceInfo airpod_info = DeviceInfo.get_airpod_info();

            // when mainactivity is not loaded,
            // DeviceInfo may not be created yet.
            if(airpod_info == null)
            {
                Log.e("Fabric", "Singleton Airpod Class not initialize yet\n");
                return;
            }

            // connection info received, reset battery info check flag.
            airpod_info.set_battery_check_flag(0);

            // set device name
            airpod_info.set_devicename(name);

            Log.e("Podsmaster", "name = " + name + "real name = " + current_device.getName());

            Bundle extras = intent.getExtras();

            if(extras == null)
                return;

            // Only 1 means an AirPods device. Any other value takes the stop-if-named-AirPods
            // branch.
            int is_device_airpod = airpod_info.device_is_airpod(current_device);


            if(is_device_airpod == 1) // check device is airpod wearable device


            {


                // dispatch Bluetooth Device action
                switch (action) {


                    // DEVICE STATE CONNECTED
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        Log.e("PODPRO", "-ACL_CONNECTED");

                        try {

                            Intent status_service = new Intent(context, AirpodScanningService.class);

                            // if OS is oreo or greater, start foreground service
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                status_service.putExtra("timer_command",5);
                                context.startForegroundService(status_service);
                            }
                            else
                            {
                                status_service.putExtra("timer_command",5);
                                context.startService(status_service);
                            }
                        }

                        catch(Exception e)
                        {
                            Log.e("PODPRO", "(CONNECTED)BROADCAST RECEIVER PANIC");
                        }
                        break;
                    // DEVICE STATE DISCONNECTED
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        Log.e("PODPRO", "-ACL_DISCONNECTED");

                        // stop service. (finish(), only remove activity, not stop our service.)
                        Intent stop_scanning_service = new Intent(context, AirpodScanningService.class);

                        // try stop service
                        try {
                            context.stopService(stop_scanning_service);
                        }

                        catch(Exception e)
                        {
                            Log.e("Podsmaster", "(DISCONNECTED)BROADCAST RECEIVER PANIC\"");
                        }



                        break;

                    // CONNECTION STATE A2DP PROFILE CHANGE
                    case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:

                        // Default -2 matches no case, so an intent without a state is ignored.
                        int status_code = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -2);
                        // Other A2DP states (connecting, connected, disconnecting) are ignored.
                        switch (status_code)
                        {
                            case BluetoothProfile.STATE_DISCONNECTED:
                                try {
                                    Intent stop_scanning_service1 = new Intent(context, AirpodScanningService.class);
                                    context.stopService(stop_scanning_service1);
                                }

                                catch(Exception e)
                                {
                                    Log.e("PODPRO", "Change Exception");
                                }


                                break;
                        }

                        break;
                }
            }

            else
            {
                // stop scanning service for a non-airpod device named AirPods
                try {
                    if(name != null) {
                        // A device that is not recognised as AirPods but carries that name,
                        // compared ignoring case, stops the scanning service anyway.
                        if (name.equalsIgnoreCase("AirPods")) {
                            Intent service = new Intent(context, AirpodScanningService.class);
                            context.stopService(service);
                        }
                    }
                }

                catch(Exception e)
                {
                    Log.e("PODPRO", "BROAD EXCEPTION");
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
