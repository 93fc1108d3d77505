/*
 * Keeps a media session of its own active and plays a silent track so that headset media-button
 * presses are dispatched to it, then counts next and previous presses and forwards play/pause to
 * another app's session. onStartCommand shows the foreground notification, checks for a quit
 * request, notification-listener access and a configured tap action, then registers for
 * active-session changes and calls init_mediasession and init_mediaplayer. Active-session changes
 * and playback changes in the apps it watches call init_mediaplayer again, so the session is put
 * back into a playing state. onDestroy removes the listener and callbacks and releases the
 * session.
 */
package com.jaldafen.android.podroidpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AirpodAudioService extends Service implements MediaSessionManager.OnActiveSessionsChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "AirpodAudioService";

    // system notification
    static final int AUDIO_NOTIFICATION_ID = 3984;
    static final int NOTI_AIRPODINFO_ID = 3998; // shared audioservice, scanservice notification
    static final int NOTI_CHANNEL_ID = 4998;


    private BluetoothAdapter   m_adapter;
    private BluetoothHeadset   m_headset;
    private       MediaSessionManager media_session_manager = null;
    private       ComponentName       notification_listener = null;

    NotificationChannel nc;
    NotificationManager nm;
    NotificationCompat.Builder builder;
    Intent main_intent;
    PendingIntent content_intent;

    CustomTouchAction touch_thread = null;
    Thread custom_event_thread = null;
    /**
     * Shared press counters: this class only increments next_event and prev_event on key-down and
     * never resets them.
     */
    static int is_thread_runnable, prev_event, next_event;

    /**
     * Set to true once a silent track has started; nothing in this class sets it back to false.
     */
    private static boolean static_media_update = false;
    private static ArrayList<MediaPlayer> sample_array = new ArrayList<>();
    private static int media_idx = 0;
    private static int mutex = 0;

    /**
     * Blocks a second session rebuild in CompleteListener until 2000 ms after the last one.
     */
    boolean enable = false;
    int is_release = 0;

    MediaPlayer[] media_arr = new MediaPlayer[100];
    /**
     * Set in onStartCommand before the active-session listener is added, so add_active_session can
     * compare package names against it.
     */
    String package_name = null;

    List<MediaController> active_session = new ArrayList<>();// keep current music app controller.
    /**
     * Entries are package names, so a second session from an already listed package gets no
     * callback.
     */
    private List<String> already_enroll_session_list = new ArrayList<>(); // enroll queue for register callback, to avoid redundant callback
    private List<MediaController> enrolled_controllers = new ArrayList<>(); // controllers holding media_controller_callback, unregistered at destroy

    /**
     * One callback instance is shared by every enrolled controller, so onDestroy can unregister it
     * from each.
     */
    MediaController.Callback media_controller_callback = new MediaControllerCallback(); // keep media controller tracking

    /**
     * Created by init_mediasession; delete_mediasession releases it and sets it back to null.
     */
    MediaSessionCompat media_session;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // if os is oreo or greater, register channel for updating airpod info.
        main_intent = new Intent(getApplicationContext(), MainActivity.class);
        content_intent = PendingIntent.getActivity(getApplicationContext(), 0,main_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            nc = new NotificationChannel("podpro", "podpro", NotificationManager.IMPORTANCE_MIN);
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(nc);

            // The builder is a static shared with AirpodScanningService; if that service has not
            // made one yet, it is created here and stored back, so both services post from the
            // same builder.
            builder = AirpodScanningService.builder;
            if(builder == null)
            {
                builder = new NotificationCompat.Builder(this, "podpro");
                AirpodScanningService.builder = builder;
            }
            // startForeground runs before any early return, so a quit request, missing listener
            // access or unset tap actions all come after the service is already in the foreground.
            startForeground(NOTI_AIRPODINFO_ID, builder.build());
            // Marks the audio service as running; onDestroy sets it back to 0. Only done on Oreo
            // and later.
            DeviceInfo.get_airpod_info().set_is_audio_release(1);
        }
        else
        {
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        if (intent != null ) {
            // A start intent with quit_command equal to 1 stops the service, and START_NOT_STICKY
            // keeps the system from restarting it.
            int get_check = intent.getIntExtra("quit_command", 0);
            if (get_check == 1) {
                try {
                    Log.e(TAG, "Remote: stopforegroundService");
                    stopForeground(true);
                    stopSelf();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return START_NOT_STICKY;
            }
        }

        // Reading active sessions through the NotificationListener component requires this app's
        // listener to be enabled, so without it no session is created.
        if(!isNotiPermissionAllowed())
            return START_NOT_STICKY;

        // When all four tap actions are 0 there is nothing to act on, so the method returns
        // without creating a session. The service is not stopped here.
        if(DeviceInfo.get_airpod_info().get_double_tab_event() == 0
            && DeviceInfo.get_airpod_info().get_triple_tab_event() == 0
            && DeviceInfo.get_airpod_info().get_quad_tab_event() == 0
            && DeviceInfo.get_airpod_info().get_hexa_tab_event() == 0) {
            Log.e("Podsmaster", "custom action not set yet..");
            return START_NOT_STICKY;
        }
        else
        {
            Log.e("Podsmaster", "double : " + DeviceInfo.get_airpod_info().get_double_tab_event() +
                    "\ntriple : " + DeviceInfo.get_airpod_info().get_triple_tab_event() +
                    "\nquad : " + DeviceInfo.get_airpod_info().get_quad_tab_event() +
                    "\nhexa : " + DeviceInfo.get_airpod_info().get_hexa_tab_event());
        }



        try {
            package_name = getPackageName();

            // Created lazily, so repeated start commands reuse the same component.
            if(notification_listener == null)
                notification_listener = new ComponentName(this, NotificationListener.class);


            // register callback for tracking the current remote-controller app
            if(media_session_manager == null) {
                // The null check means the listener is registered only once, however many start
                // commands arrive.
                media_session_manager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                media_session_manager.addOnActiveSessionsChangedListener(this, notification_listener); // get current active controller
            }

            Log.e(TAG, "init session");
            // init_mediasession replaces any earlier session; init_mediaplayer then plays the
            // silent track on a worker thread so the new session reports playing.
            init_mediasession();
            init_mediaplayer();

            // If the start intent is a media-button intent, its key event is passed to the new
            // session; any other intent is ignored by handleIntent.
            MediaButtonReceiver.handleIntent(media_session, intent);

        }

        catch (SecurityException e) {
            Log.e(TAG, "security exception");
            return START_NOT_STICKY;

        }
        catch(NullPointerException e)
        {
            Log.e(TAG, "Null point exception");
            return START_NOT_STICKY;

        }

        // Falls back to the default Service result, which is sticky.
        return super.onStartCommand(intent, flags, startId);
    }


    // get music app controller

    MediaController get_current_media_controller(List<MediaController> ctrl_list)
    {

        // getActiveSessions lists controllers by priority, so this returns the highest-ranked
        // session that belongs neither to this app nor to the other listed package. For example,
        // [this app, music app] returns the music app. It returns null for an empty list or when
        // every entry is skipped.
        for(MediaController controller : ctrl_list)
        {
            // skip this app's own sessions
            if(controller.getPackageName().contains(getApplication().getPackageName()))
                continue;

            if(controller.getPackageName().contains("org.android.kunulee.podsmaster"))
                continue;

            return controller;
        }

        return null;
    }

    /**
     * Called from onStartCommand and from CompleteListener; both run it after any earlier session
     * has been released.
     */
    void init_mediasession()
    {
        // An existing session is torn down first, so each call leaves one new session.
        if(media_session != null)
        {
            delete_mediasession();
        }

        media_session = new MediaSessionCompat(this, "PODPRO_AUDIO_SESSION");
        media_session.setCallback(new MediaSessionCompat.Callback() {
            /**
             * This is called when an media button event is dispatched.
             *
             * @param mediaButtonEvent The new media button event intent.
             * @return True if the event was handled, false otherwise.
             */
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // In location mode the first press only switches the mode off. The same key
                    // code is forwarded to the other app, and the press is not counted.
                    if(DeviceInfo.get_airpod_info().get_location_mode() == 1)
                    {
                        // close command location base scanning
                        DeviceInfo.get_airpod_info().set_location_mode(0);

                        MediaController control = get_current_media_controller(active_session);

                        if(control != null) {
                            Log.e(TAG, "LOCATION = " + control.getPackageName() + ", " + event.getKeyCode());

                            KeyEvent up_event = new KeyEvent(KeyEvent.ACTION_UP, event.getKeyCode());
                            KeyEvent down_event = new KeyEvent(KeyEvent.ACTION_DOWN, event.getKeyCode());
                            // Down is sent before up so the receiving app sees one full press.
                            control.dispatchMediaButtonEvent(down_event);
                            control.dispatchMediaButtonEvent(up_event);
                        }
                        // Returning here skips the counters and the superclass handling.
                        return false;
                    }


                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        Log.e(TAG, "keycode = " + event.getKeyCode());

                        // When no CustomTouchAction is running, a new one starts with the current
                        // controller. Presses that arrive while it runs only add to the counters
                        // below.
                        if(CustomTouchAction.isRunning == 0) // start a new touch thread when none is running
                        {
                            Log.e(TAG, "RUNNING NEW THREAD");

                            // Interrupts an earlier thread that is still alive before replacing
                            // the reference, so the old thread object is not left running
                            // unattended.
                            if(touch_thread != null && touch_thread.isAlive()) // new thread execute, previous thread should be killed.
                                touch_thread.interrupt();

                            touch_thread = new CustomTouchAction(getApplicationContext(), get_current_media_controller(active_session));
                            touch_thread.start();//execute thread
                        }

                        if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            Log.e("Podsmaster", "NEXT");
                            // For example, three NEXT presses before the thread finishes leave
                            // next_event three higher.
                            next_event++;
                        }

                        if(event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                            Log.e("Podsmaster", "PREV");
                            prev_event++;
                        }


                        // PLAY and PAUSE are both handled here; they are not counted.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {


                            Log.e(TAG, "PLAY/PAUSE");

                            MediaController control = get_current_media_controller(active_session);

                            if(control != null) {
                                Log.e(TAG, "PLAY/PAUSE ACTION = " + control.getPackageName() + ", " + event.getKeyCode());

                                // PLAY and PAUSE are both forwarded as one PLAY_PAUSE toggle, so
                                // the other app decides which state to enter.
                                KeyEvent up_event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                                KeyEvent down_event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                                control.dispatchMediaButtonEvent(down_event);
                                control.dispatchMediaButtonEvent(up_event);
                            }

                            else
                            {
                                Log.e(TAG, "controller is null");
                            }

                        }


                    }


                    else {
                        Log.e("Podsmaster", "else case keyevent = " + event.getAction() + ", code = " + event.getKeyCode());
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        // Without these flags the session would not receive media-button and transport-control
        // events.
        media_session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        media_session.setActive(true);
        // Ties the session to the music stream, so volume keys act on local music volume.
        media_session.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        Log.e(TAG, "init_mediasession end");
    }

    // play a silent track so that the media session receives button events
    private void init_mediaplayer()
    {
        // Runs on a new thread for each call, so overlapping calls can play several silent tracks
        // at once.
        Thread sample_thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.e(TAG, "DDDD");

                    // play slience track
                    if (media_session != null) {
                        // Set to buffering before the player starts, and changed to playing only
                        // after start() returns.
                        media_session.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1)
                                .build());

                        // MediaPlayer.create returns null when it fails; the resulting exception
                        // is logged by the catch below.
                        MediaPlayer current_media = MediaPlayer.create(getApplicationContext(), R.raw.slience);

                        // The completion listener releases each player once the track ends.
                        current_media.setOnCompletionListener(new CompleteListener());

                        current_media.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // A player that reports an error is released here.
                                mp.release();
                                return false;
                            }
                        });

                        current_media.start(); // update controller status


                        // Checked again because the main thread may have released the session
                        // while this thread was creating and starting the player.
                        if (media_session != null) {
                            media_session.setPlaybackState(new PlaybackStateCompat.Builder()
                                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                                    .build());
                        }

                        static_media_update = true;

                    }
                }
                catch(Exception e)
                {
                    // Any failure is logged with its full stack trace, and no retry is made.
                    Log.e("Podsmaster", "Media Creation Failed");
                    StringWriter error_writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(error_writer));
                    String error_str = error_writer.toString();

                    Log.e("Podsmaster", error_str);

                }
            }
        });

        sample_thread.start();
    }



    private void delete_mediasession()
    {
        if(media_session != null) {
            // Reports paused before deactivating, so the session does not stay in the playing
            // state.
            media_session.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                    .build());

            media_session.setActive(false);
            media_session.setFlags(0);
            // Clearing the callback stops further button events from reaching this instance before
            // the session is released.
            media_session.setCallback(null);
            media_session.setPlaybackToLocal(0);
            media_session.release();
            // Resetting to null makes a second call do nothing and lets init_mediasession build a
            // new session.
            media_session = null;
        }
    }

    @Override
    public void onDestroy() {

        // Cleanup is wrapped in one try, so an exception in an early step skips the steps after
        // it.
        super.onDestroy();

        try {
            // Tells shared code the audio service is no longer running.
            DeviceInfo.get_airpod_info().set_is_audio_release(0);
            Log.e("remove", "AudioService onDestroy");
            if(m_headset != null) {
                Log.e("Podsmaster", "Profile Proxy destroyed");
                m_adapter.closeProfileProxy(BluetoothProfile.HEADSET, m_headset);
                m_headset = null;

            }
            delete_mediasession();

            if(media_session_manager != null) {

                // Removed before callbacks are unregistered, so no new controllers are enrolled
                // during teardown.
                media_session_manager.removeOnActiveSessionsChangedListener(this);
                media_session_manager = null;
            }
            // Every controller enrolled by add_active_session had the shared callback registered,
            // so each one is unregistered here.
            for (MediaController enrolled : enrolled_controllers)
                enrolled.unregisterCallback(media_controller_callback);

            if(custom_event_thread != null)
            {
                custom_event_thread.interrupt();
            }

            stopForeground(true);

        }

        catch(Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Audio onDestroy Exception");
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; a bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private boolean isNotiPermissionAllowed() {
        // Access is granted only when this app's exact package name is among the enabled
        // notification listeners.
        Set<String> notiListenerSet = NotificationManagerCompat.getEnabledListenerPackages(this);
        String myPkgName = getPackageName();

        for(String s : notiListenerSet) {
            if (s != null && s.equals(myPkgName)){
                return true;
            }
        }
        return false;
    }

    // add current active session
    private void add_active_session(List<MediaController> controller)
    {
        // An empty list only logs a message, then still restarts the silent track below.
        if(controller.size() != 0) {
            // Matching uses contains, so any package name that includes this app's name counts as
            // this app.
            if (controller.get(0).getPackageName().contains(package_name))
            {
                Log.e(TAG, "QCdroid already has highest priority");
                // When this app already ranks first, the list is refreshed but no callbacks are
                // added.
                active_session = media_session_manager.getActiveSessions(notification_listener);

            }

            else {
                Log.e("Podsmaster", controller.get(0).getPackageName() + " is highest");

                try {
                    if (media_session_manager != null) {
                        active_session = media_session_manager.getActiveSessions(notification_listener);

                        // register callback on active sessions of other apps
                        for (MediaController con : active_session) {
                            if (con.getPackageName().contains(package_name)
                                    || already_enroll_session_list.contains(con.getPackageName()))
                            {
                                Log.e("Podsmaster", con.getPackageName() + " is already enrolled");
                            }

                            else
                            {
                                // The package is recorded before its callback is registered, so a
                                // later session from the same package is skipped.
                                already_enroll_session_list.add(con.getPackageName());

                                // register callback handler
                                MediaSession.Token remote_token = con.getSessionToken();
                                // A separate controller is built from the session token so the
                                // callback can be attached to it and removed later.
                                MediaController controller1 = new MediaController(getApplicationContext(), remote_token);
                                controller1.registerCallback(media_controller_callback);
                                // Kept so onDestroy can unregister the callback.
                                enrolled_controllers.add(controller1);
                                Log.e("Podsmaster", con.getPackageName() + " enroll and register callback");

                            }
                        }

                    } else {
                        Log.e("Podsmaster", "mediasessionmanager exception");
                        // Both early returns skip the silent-track restart at the end.
                        return;
                    }
                } catch (Exception e) {
                    Log.e("Podsmaster", "Null Exception audio");
                    e.printStackTrace();
                    return;
                }
            }
        }

        else
            Log.e("Podsmaster", "controller size is zero");
        // Replaying the silent track lets this session report playing again after the set of
        // active sessions changes.
        init_mediaplayer(); // for add event  media session

    }


    @Override
    public void onActiveSessionsChanged(List<MediaController> controller) {
        add_active_session(controller);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Attached to the other apps' sessions; each playback change in one of them starts the silent
     * track again.
     */
    class MediaControllerCallback extends MediaController.Callback {
        public MediaControllerCallback()
        {
            super();

        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            super.onPlaybackStateChanged(state);
            Log.e("Podsmaster","MediaController Callback : " + state);

            init_mediaplayer();


        }
    }


    /**
     * On Marshmallow and earlier, the session is rebuilt when the silent track ends, at most once
     * every 2000 ms. For example, completions 500 ms apart cause a single rebuild.
     */
    public class CompleteListener implements MediaPlayer.OnCompletionListener {
        CompleteListener() {
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if(mp != null) {
                // On later versions the session is left as it is and only the player is released.
                if(media_session != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) { // restore session
                    if(!enable) {
                        enable = true;
                        delete_mediasession();
                        init_mediasession();

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enable = false;
                            }
                        }, 2000);
                    }
                }



                // Runs on every completion, whatever the platform version or the enable flag.
                mp.release(); // the silent track has completed
            }
        }
    }

}
