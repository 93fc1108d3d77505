/*
 * Robolectric tests for two things: how the audio service turns media-button taps into its set
 * actions, and how the scanning service's location-based callback picks the buds' address and
 * pauses or resumes music. Taps reach the service's own media session through press, which sends
 * ACTION_MEDIA_BUTTON intents and then waits on the service's touch thread. Keys the service
 * forwards land on a controller registered with the media session manager, and its shadow records
 * them. The tests share static state in DeviceInfo, AirpodScanningService and CustomTouchAction,
 * so setUp resets it through TestSupport before each test. setUp also grants notification-listener
 * access, because the second test shows the service creates no session without it.
 */
package com.jaldafen.android.podroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Registering the shadow here makes every MediaController built in these tests a
 * RecordingController, including the one player() creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EarAndTapTest.RecordingController.class)
public class EarAndTapTest {
    /**
     * Uses the same address as ScanningServiceTest, so the connected buds and the first advert in
     * the ear test match.
     */
    private static final String BUDS = ScanningServiceTest.BUDS;
    private Application app;
    private AudioManager audio;

    /** The host's media controllers, recording the media keys sent to them. */
    @Implements(MediaController.class)
    public static class RecordingController extends ShadowMediaController {
        /**
         * Each press shows up as two entries: the positive key code for the down event, then the
         * negated code for the other event, for example [KEYCODE_MEDIA_NEXT, -KEYCODE_MEDIA_NEXT].
         */
        final List<Integer> keys = new ArrayList<>();

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Negating non-down events keeps down and up apart in a single list of ints without
            // storing the action separately.
            keys.add(event.getAction() == KeyEvent.ACTION_DOWN ? event.getKeyCode() : -event.getKeyCode());
            // Returning true reports the key as handled, so nothing goes on to the real
            // controller.
            return true;
        }
    }

    /** The top other app's player, as the media session manager lists it. */
    private List<Integer> player() {
        // The session is only a source for a valid token, and it is never made active; what the
        // service sees is the controller added below.
        MediaController player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        RecordingController shadow = Shadow.extract(player);
        // Gives the player a package name different from the app's own.
        shadow.setPackageName("com.example.player");
        // Adds the controller to the shadow session manager's list of controllers.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        // Returns the shadow's live list, so keys the service sends after this call are visible to
        // the caller.
        return shadow.keys;
    }

    @Before
    public void setUp() {
        // Runs before anything reads DeviceInfo or the service statics, so no test sees gesture
        // settings or flags left by another.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Every data source reports a 1000 ms duration and no preparation delay, so any
        // MediaPlayer the service builds can prepare in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Names the app's own listener as enabled; the second test clears this setting and the
        // service then starts without a session.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
    }

    private AirpodAudioService startAudio() {
        // startCommand(0, 1) passes flags 0 and start id 1; idling the main looper runs whatever
        // the service posted while starting.
        AirpodAudioService service = Robolectric.buildService(AirpodAudioService.class).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Delivers a media button to the service's session, as the system does, and waits out the tap window. */
    private static void press(AirpodAudioService service, int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            // Only a down event is sent for each key, so one array element means one tap.
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            // Calls the framework session's hidden dispatch method through reflection, with a
            // caller of package "android", pid 0 and uid 1000, so the key reaches the session
            // callback the way a system-sent button would.
            ReflectionHelpers.callInstanceMethod(service.media_session.getMediaSession(), "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 1000)),
                    ClassParameter.from(Intent.class, button));
            ShadowLooper.idleMainLooper();
            // Between taps, polls every 5 ms, up to about 500 ms, while the touch thread is alive
            // and CustomTouchAction.isRunning is still 0. This lets each following key arrive
            // inside the window that thread counts.
            for (int i = 0; i < 100 && service.touch_thread != null && CustomTouchAction.isRunning == 0 && service.touch_thread.isAlive(); i++) {
                Thread.sleep(5);
            }
        }
        // Waits up to 3 s for the thread to finish, so the chosen action has run before the caller
        // asserts; a null thread means no tap window was opened.
        if (service.touch_thread != null) {
            service.touch_thread.join(3000);
        }
    }

    @Test
    public void tapsRunTheirSetActionsOnTheTopOtherApp() throws Exception {
        // Gives four gesture slots numbered actions; the presses below check the outcome each one
        // produces.
        DeviceInfo info = DeviceInfo.get_airpod_info();
        info.set_double_tab_event(3);
        info.set_triple_tab_event(4);
        info.set_quad_tab_event(7);
        info.set_hexa_tab_event(1);
        AirpodAudioService service = startAudio();
        List<Integer> keys = player();
        // The first start puts the service in the foreground with the airpod info notification.
        assertEquals(AirpodAudioService.NOTI_AIRPODINFO_ID, shadowOf(service).getLastForegroundNotificationId());
        // A later start, as each scan sends, keeps a session catching the buttons.
        service.onStartCommand(new Intent(), 0, 2);
        ShadowLooper.idleMainLooper();
        assertNotNull(service.media_session);
        assertTrue(service.media_session.isActive());
        // Volume 5 makes a one-step change visible as 6 or 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // A single next press raises music volume by one step (5 to 6), and a single previous
        // press lowers it back to 5.
        press(service, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(service, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Two next presses in one window start the voice command activity; the empty key list
        // shows nothing was forwarded to the player.
        assertEquals(Intent.ACTION_VOICE_COMMAND, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(keys.isEmpty());
        // Without a voice assistant the action reports its error.
        shadowOf(app).checkActivities(true);
        press(service, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT);
        ShadowLooper.idleMainLooper();
        assertEquals("GOOGLE ASSISTANT error", ShadowToast.getTextOfLatestToast());
        // isRunning is back to 0 after the failed action, so later taps are not blocked.
        assertEquals(0, CustomTouchAction.isRunning);
        press(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Two previous presses forward a single next key to the player. The list holds only that
        // pair, because the failed voice command sent nothing.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, -KeyEvent.KEYCODE_MEDIA_NEXT), keys);
        // Volume is still 5, so neither double press was counted as two single presses.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        keys.clear();
        // A play key is forwarded to the player as play/pause rather than counted as a tap, and
        // afterwards the service's next_event and prev_event counters sum to 0.
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, -KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys);
        assertEquals(0, AirpodAudioService.next_event + AirpodAudioService.prev_event);
    }

    @Test
    public void unsetGesturesRunTheirDefaultsAndTheGuardsStopTheService() throws Exception {
        // Only the quad slot is set (to 4); with the other slots unset, a single next press is
        // forwarded unchanged to the player.
        DeviceInfo.get_airpod_info().set_quad_tab_event(4);
        AirpodAudioService service = startAudio();
        List<Integer> keys = player();
        press(service, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, -KeyEvent.KEYCODE_MEDIA_NEXT), keys);

        // With the quad slot at 0, a fresh start leaves media_session null.
        DeviceInfo.get_airpod_info().set_quad_tab_event(0);
        assertNull(startAudio().media_session);
        DeviceInfo.get_airpod_info().set_quad_tab_event(4);
        // An empty enabled-listener setting also leaves the service without a session.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        assertNull(startAudio().media_session);

        // A start carrying quit_command 1 makes the service stop itself before any session is
        // made.
        ServiceController<AirpodAudioService> quit = Robolectric.buildService(AirpodAudioService.class,
                new Intent().putExtra("quit_command", 1)).create().startCommand(0, 1);
        assertTrue(shadowOf(quit.get()).isStoppedBySelf());
        assertNull(quit.get().media_session);

        quit = Robolectric.buildService(AirpodAudioService.class).create().startCommand(0, 1);
        // Destroying a started service leaves DeviceInfo's audio-release value at 0.
        quit.destroy();
        assertEquals(0, DeviceInfo.get_airpod_info().get_is_audio_release());
    }

    @Test
    public void notificationListenerIsWhatTheAccessGrantNames() {
        // Limits the query to listener services declared in the app's own package. The first must
        // be NotificationListener and require the bind permission, which matches the component
        // setUp writes into the settings.
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        List<ResolveInfo> listeners = app.getPackageManager().queryIntentServices(bind, 0);
        assertEquals(NotificationListener.class.getName(), listeners.get(0).serviceInfo.name);
        assertEquals(android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listeners.get(0).serviceInfo.permission);
    }

    @Test
    public void earDetectionElectsTheBudsAndPausesAndResumesTheMusic() throws Exception {
        // Turns on the ear spoofing setting, which the scanning service's location-based path
        // reads.
        TestSupport.settings().edit().putInt("airpod_ear_spoofing", 1).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TestSupport.connectBuds(BUDS);
        AirpodScanningService scanning = ScanningServiceTest.start(2).get();
        // An advert from the connected address, followed by 10 s of main-looper time, leads the
        // scanning service to register its location-based callback with the LE scanner.
        scanning.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -60, 7, 8, 5, 0, 0xA));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ScanCallback ear = AirpodScanningService.m_scan_callback_location_based;
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(ear));

        // The buds advertise from a new address: an election opens; a matching reading at least as
        // strong as the scan's wins over a weaker match, which wins over a mismatch.
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:01", -40, 2, 2, 5, 0, 0xA));
        // Moving touch_time back 3.5 s puts the last touch more than three seconds in the past
        // before the next adverts arrive.
        AirpodScanningService.touch_time -= 3500;
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:02", -70, 7, 8, 5, 0, 0xA));
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:03", -50, 6, 9, 5, 0, 0xA));
        // After three adverts from new addresses, candi2 holds 01 and candi holds 02.
        assertEquals("AA:AA:AA:AA:AA:01", DeviceInfo.get_airpod_info().get_airpod_address_candi2());
        assertEquals("AA:AA:AA:AA:AA:02", DeviceInfo.get_airpod_info().get_airpod_address_candi());
        // spoof_time is aged by 2.5 s before a fourth advert with a different last value; after
        // that, 03 is the elected address.
        AirpodScanningService.spoof_time -= 2500;
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:04", -40, 7, 8, 5, 0, 0x5));
        assertEquals("AA:AA:AA:AA:AA:03", DeviceInfo.get_airpod_info().get_airpod_address());
        // candi_find being true marks the election as settled.
        assertTrue(AirpodScanningService.candi_find);

        // A bud out of the elected buds pauses playing music once.
        shadowOf(audio).setIsMusicActive(true);
        // A reading from the elected 03 with a last value of 0x5 sets is_paused and switches
        // location_mode to 1.
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:03", -50, 7, 8, 5, 0, 0x5));
        assertTrue(AirpodScanningService.is_paused);
        assertEquals(1, DeviceInfo.get_airpod_info().get_location_mode());

        // The audio service forwards that one key to the player, without counting it as a tap.
        DeviceInfo.get_airpod_info().set_double_tab_event(3);
        // The double-tap slot is set, so a tap window could open; the null touch_thread below
        // shows the pause key was forwarded instead.
        AirpodAudioService service = startAudio();
        List<Integer> keys = player();
        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE, -KeyEvent.KEYCODE_MEDIA_PAUSE), keys);
        // Forwarding that key puts location_mode back to 0.
        assertEquals(0, DeviceInfo.get_airpod_info().get_location_mode());
        assertNull(service.touch_thread);

        // Neither 03 with 0x4 nor 04 with 0xF resumes, since 04 is not the elected address;
        // is_paused stays true.
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:03", -50, 7, 8, 5, 0, 0x4));
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:04", -40, 7, 8, 5, 0, 0xF));
        assertTrue(AirpodScanningService.is_paused);
        assertEquals(0, DeviceInfo.get_airpod_info().get_location_mode());
        // The elected 03 reporting 0xF clears is_paused and sets location_mode back to 1.
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:03", -50, 7, 8, 5, 0, 0xF));
        assertFalse(AirpodScanningService.is_paused);
        assertEquals(1, DeviceInfo.get_airpod_info().get_location_mode());

        // Three seconds without the elected address open a new election.
        AirpodScanningService.touch_time -= 3500;
        // After touch_time is aged, an advert from 04 reopens the election: candi_find goes false
        // and 04 becomes the address.
        ear.onScanResult(1, TestSupport.advert("AA:AA:AA:AA:AA:04", -40, 7, 8, 5, 0, 0xA));
        assertFalse(AirpodScanningService.candi_find);
        assertEquals("AA:AA:AA:AA:AA:04", DeviceInfo.get_airpod_info().get_airpod_address());
    }
}
