/*
 * Keeps a service in the foreground with a minimum-importance notification that opens MainActivity
 * when tapped; it does no other work. Before Oreo, onStartCommand only logs and returns.
 */
package com.jaldafen.android.podroidpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AirpodLocationBasedScanningService extends Service {

    Intent main_intent;
    PendingIntent content_intent;

    NotificationChannel nc;
    NotificationManager nm;

    /**
     * Used as the foreground notification id; it has the same value as
     * AirpodAudioService.NOTI_CHANNEL_ID.
     */
    int NOTI_CHANNEL_ID = 4998;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Podsmaster", "LocationBased onStartCommand");
        // start foreground for alive status
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            main_intent = new Intent(getApplicationContext(), MainActivity.class);
            content_intent = PendingIntent.getActivity(getApplicationContext(), 0, main_intent, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nc = new NotificationChannel("podpro", "podpro", NotificationManager.IMPORTANCE_MIN);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(nc);

                // Posts to the "podpro" channel created above, with a small icon and a tap action
                // that opens MainActivity.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "podpro");
                builder.setSmallIcon(R.drawable.noticon)
                        .setContentIntent(contentIntent);
                startForeground(NOTI_CHANNEL_ID, builder.build());
            }
        }

        // Not sticky: after the process is killed, the system does not restart this service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.e("AirpodScanningService", "onDestroy");
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; a bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
