/*
 * Drives the scanning service under Robolectric and checks its whole cycle: the Bluetooth
 * connection broadcasts that start or stop it, the LE scan it opens with a manufacturer filter,
 * how it decodes advertisements into DeviceInfo, the notification and the popup, its retry and
 * timer windows, and cleanup on destroy. Each test begins from TestSupport.reset and a headset
 * proxy with BUDS connected, starts the service through start, then feeds results straight into
 * m_scan_callback. It ends scan windows by advancing the main looper's clock in ten-second steps.
 * Results are read back from shadow scanners, the notification manager, queued service intents and
 * private fields fetched by reflection.
 */
package com.jaldafen.android.podroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanningServiceTest {
    /**
     * Address that the headset proxy in setUp reports as connected, and the device that every
     * advert in these tests comes from.
     */
    static final String BUDS = "11:22:33:44:55:66";
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Kept so that a test which swaps in an empty headset proxy can put the connected one back.
     */
    private BluetoothHeadset headset;

    @Before
    public void setUp() {
        // Clears static state left by earlier tests before Bluetooth is set up again.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        headset = TestSupport.connectBuds(BUDS);
    }

    /**
     * Builds the service with the given timer_command extra and runs create and one start command.
     * It then idles the main looper so that posted work, such as the first scan, has run before
     * the caller looks.
     */
    static ServiceController<AirpodScanningService> start(int command) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AirpodScanningService.class).putExtra("timer_command", command);
        ServiceController<AirpodScanningService> controller =
                Robolectric.buildService(AirpodScanningService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private List<ShadowBluetoothLeScanner.ScanParams> scans() {
        // Scans still open on the default adapter's LE scanner; a stopped scan drops out of this
        // list.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AirpodScanningService.NOTI_AIRPODINFO_ID);
    }

    /**
     * Remote device with a name. Buds also get a service UUID list, which is what marks them as
     * buds here, as the speaker and airPODS cases show.
     */
    private BluetoothDevice device(String address, String name, boolean buds) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (buds) {
            shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")});
        }
        return device;
    }

    private Intent nextService(boolean started) {
        // Pops the oldest started or stopped service intent, or gives null when none is queued, so
        // each call checks one new request.
        return started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
    }

    @Test
    public void connectionEventsStartAndStopTheScan() {
        BluetoothDevice buds = device(BUDS, "Buds", true);
        // The alias, not the name, is what ends up as the device name.
        shadowOf(buds).setAlias("My Buds");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        ShadowLooper.idleMainLooper();
        Intent started = nextService(true);
        assertEquals(AirpodScanningService.class.getName(), started.getComponent().getClassName());
        // A connection asks the service for command 5, the same command that later scans without a
        // headset check.
        assertEquals(5, started.getIntExtra("timer_command", 0));
        assertEquals("My Buds", DeviceInfo.get_airpod_info().get_devicename());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        ShadowLooper.idleMainLooper();
        assertEquals(AirpodScanningService.class.getName(), nextService(false).getComponent().getClassName());

        // A2DP connected sends no stop; only the disconnected state does, two steps down.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, buds).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertNull(nextService(false));
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, buds).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertNotNull(nextService(false));

        // Neither the name nor a service UUID marks the speaker as buds, so its connection queues
        // no request at all.
        BluetoothDevice speaker = device("22:22:22:22:22:22", "Speaker", false);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        ShadowLooper.idleMainLooper();
        assertNull(nextService(true));
        assertNull(nextService(false));
        // A name like the buds' but without their UUID starts nothing, though a stop request is
        // still queued.
        BluetoothDevice named = device("33:33:33:33:33:33", "airPODS", false);
        shadowOf(named).setAlias("airPODS");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, named));
        ShadowLooper.idleMainLooper();
        assertNull(nextService(true));
        assertNotNull(nextService(false));
    }

    @Test
    public void batteryScanDecodesAReadingIntoTheNotificationAndTheMainScreen() {
        // Stored tap setting that the start command reads into DeviceInfo.
        TestSupport.settings().edit().putInt("airpod_double_check_event", 3).commit();
        AirpodScanningService service = start(2).get();
        assertEquals(AirpodScanningService.NOTI_AIRPODINFO_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(3, DeviceInfo.get_airpod_info().get_double_tab_event());

        // The filter matches company id 76 (0x4C, as TestSupport.advert writes it) and a payload
        // starting 07 19. Mask byte 2 is zero, so that byte may hold anything.
        ShadowBluetoothLeScanner.ScanParams scan = scans().get(0);
        assertSame(service.m_scan_callback, scan.scanCallback());
        ScanFilter filter = scan.scanFilters().get(0);
        assertEquals(76, filter.getManufacturerId());
        assertEquals(0x07, filter.getManufacturerData()[0]);
        assertEquals(0x19, filter.getManufacturerData()[1]);
        assertEquals((byte) 0xFF, filter.getManufacturerDataMask()[1]);
        assertEquals(0, filter.getManufacturerDataMask()[2]);

        // Emptied so that the next started service is the one the reading itself requests.
        shadowOf(app).clearStartedServices();
        // Left 7, right 8 and case 5 pack into payload bytes 0x78 and 0x55. Charging 0b0101 sets
        // left (4) and case (1) but not right (2). Levels are tenths, so the text reads 70%, 80%
        // and 50%.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -60, 7, 8, 5, 0b0101, 0xA));
        DeviceInfo info = DeviceInfo.get_airpod_info();
        assertEquals(7, info.get_left_battery_level());
        assertEquals(8, info.get_right_battery_level());
        assertEquals(5, info.get_box_battery_level());
        assertTrue(info.get_left_is_charging());
        assertFalse(info.get_right_is_charging());
        assertTrue(info.get_box_is_charging());
        assertEquals(BUDS, info.get_airpod_address());
        assertEquals("left=70%, right=80%, box=50%", notification().extras.getString(Notification.EXTRA_TEXT));
        // The reading also queues message 100 on the main screen's handler.
        assertTrue(MainActivity.mHandler.hasMessages(100));
        assertEquals(AirpodAudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // After a reading, the ten-second window ends by closing the scan but leaves the service
        // running, unlike the empty windows in the retry test.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(scans().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void advertisementsAreDecodedAndOnlyStrongerNewReadingsKept() {
        AirpodScanningService service = start(2).get();
        DeviceInfo info = DeviceInfo.get_airpod_info();
        // 0xC for the right bud is stored as 10, like a full bud; charging 0b0010 marks only the
        // right one.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -70, 0xA, 0xC, 4, 0b0010, 0xA));
        assertEquals(10, info.get_left_battery_level());
        assertEquals(10, info.get_right_battery_level());
        assertTrue(info.get_right_is_charging());
        assertEquals("left=100%, right=100%, box=40%", notification().extras.getString(Notification.EXTRA_TEXT));

        // At -80 this reading is weaker than the kept -70 one and is ignored.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -80, 3, 3, 3, 0, 0xA));
        assertEquals(10, info.get_left_battery_level());
        // Stronger, but with both buds unknown (0xF), so nothing changes.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -50, 0xF, 0xF, 3, 0, 0xA));
        assertEquals(10, info.get_left_battery_level());
        // Byte 8 set to 0x08 makes the payload differ from the buds' payload, and it is not taken.
        byte[] otherDevice = TestSupport.payload(2, 2, 2, 0, 0xA);
        otherDevice[8] = 0x08;
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -50, otherDevice));
        assertEquals(10, info.get_left_battery_level());
        // A four-byte payload that starts 07 19 holds no level bytes and is skipped.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -40, new byte[] {0x07, 0x19, 0, 0}));
        assertEquals(10, info.get_left_battery_level());

        // Kept at -60 because it beats the last kept -70, even though it is weaker than the
        // rejected ones. The unknown right bud becomes -1, and the unknown case keeps the earlier
        // 4.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -60, 6, 0xF, 0xF, 0, 0xA));
        assertEquals(6, info.get_left_battery_level());
        assertEquals(-1, info.get_right_battery_level());
        assertEquals(4, info.get_box_battery_level());
        assertEquals(-60, info.get_rssi());
    }

    @Test
    public void emptyWindowsAreRetriedFiveTimesThenTheServiceStops() {
        AirpodScanningService service = start(2).get();
        // With no result, each of five windows ends by opening a fresh scan, so exactly one scan
        // stays active.
        for (int window = 0; window < 5; window++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(1, scans().size());
        }
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The sixth empty window closes the scan, and the service stops itself.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(scans().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bluetoothOffOrNoHeadsetEndTheServiceBeforeScanning() {
        // With Bluetooth off, the service stops at once without opening a scan.
        shadowOf(adapter).setEnabled(false);
        assertTrue(shadowOf(start(2).get()).isStoppedBySelf());
        assertTrue(scans().isEmpty());

        shadowOf(adapter).setEnabled(true);
        // Headset proxy with nothing connected.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(app).clearStartedServices();
        AirpodScanningService service = start(2).get();
        // With no buds on the headset, the service tells the audio service to quit, removes its
        // notification and leaves the foreground instead of scanning.
        Intent quit = shadowOf(app).getNextStartedService();
        assertEquals(AirpodAudioService.class.getName(), quit.getComponent().getClassName());
        assertEquals(1, quit.getIntExtra("quit_command", 0));
        assertNull(notification());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(scans().isEmpty());

        // Command 5, which a buds connection sends, scans even though the headset proxy lists no
        // device.
        start(5);
        assertEquals(1, scans().size());
        // Puts back the proxy that has the buds connected.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    @Test
    public void timerFollowsTheUpdatePeriodAndItsTaskScansAgain() {
        ShadowLog.clear();
        AirpodScanningService service = start(2).get();
        // The default update period gives a timer timeout of 10.
        assertTrue(TestSupport.logged("update_timer[timeout=10]"));
        // Private timer task, run by hand below instead of waiting for its real period.
        java.util.TimerTask task = ReflectionHelpers.getField(service, "tt");
        assertNotNull(task);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -60, 7, 8, 5, 0, 0xA));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The reading's window has closed the scan, so any scan after task.run must be a new one.
        assertTrue(scans().isEmpty());
        // Running the task opens one new scan and clears the kept reading, leaving the left level
        // at -1.
        task.run();
        assertEquals(1, scans().size());
        assertEquals(-1, DeviceInfo.get_airpod_info().get_left_battery_level());
        // Cancelled so that the task does not fire later from its timer.
        task.cancel();

        // With a period of 0, command 1 leaves tt null, so no timer is set.
        TestSupport.settings().edit().putInt("airpod_update_period", 0).commit();
        service = start(1).get();
        assertNull(ReflectionHelpers.getField(service, "tt"));
    }

    @Test
    public void destroyCleansUp() {
        // Command 0 is the one that shows the popup, so destroy also has a view to remove.
        ServiceController<AirpodScanningService> controller = start(0);
        AirpodScanningService service = controller.get();
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -60, 7, 8, 5, 0, 0xA));
        ShadowLooper.idleMainLooper();
        assertNotNull(notification());
        // Emptied so that the quit request checked at the end comes from destroy.
        shadowOf(app).clearStartedServices();
        controller.destroy();
        assertTrue(scans().isEmpty());
        assertNull(notification());
        assertNull(ReflectionHelpers.getField(service, "m_view"));
        assertNull(ReflectionHelpers.getField(service, "tt"));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("quit_command", 0));
    }

    @Test
    public void popupShowsTheReadingUpdatesInPlaceAndClosesOnTouch() {
        // Theme 1 picks the black pictures checked below.
        app.getSharedPreferences("airpod_theme", Context.MODE_PRIVATE).edit().putInt("airpod_theme", 1).commit();
        DeviceInfo.get_airpod_info().set_devicename("Buds");
        // An open main screen, which showing the popup finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.clear();
        AirpodScanningService service = start(0).get();
        // Charging 0b0100 marks only the left bud, so its 70% shows the charging 50 picture. The
        // right bud at 0 shows the plain 0 picture.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -60, 7, 0, 5, 0b0100, 0xA));
        ShadowLooper.idleMainLooper();

        View popup = ReflectionHelpers.getField(service, "m_view");
        assertTrue(popup.isAttachedToWindow());
        assertEquals("Buds", ((TextView) popup.findViewById(R.id.device_name)).getText().toString());
        assertEquals("70%", ((TextView) popup.findViewById(R.id.leftpod_battery_txt)).getText().toString());
        assertEquals("0%", ((TextView) popup.findViewById(R.id.rightpod_battery_txt)).getText().toString());
        assertEquals("50%", ((TextView) popup.findViewById(R.id.box_battery_txt)).getText().toString());
        assertEquals(R.drawable.bat_50_text_charging, shown(popup, R.id.leftpod_battery));
        assertEquals(R.drawable.bat_0_text, shown(popup, R.id.rightpod_battery));
        assertEquals(R.drawable.pods_real_black, shown(popup, R.id.airpod_image));
        assertEquals(R.drawable.box_real_black, shown(popup, R.id.image_pod));
        assertTrue(main.isFinishing());
        assertTrue(TestSupport.logged("AD was LOADED"));
        // Averaging 7 and 0 gives 3.5 tenths, which is shown with the 10 picture.
        assertEquals(R.drawable.noti_large_10, largeIconOf(notification()));

        // An update reuses the same popup. Case 0xF keeps 50%, and right 9 without charging shows
        // the plain 90 picture.
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -50, 9, 9, 0xF, 0, 0xA));
        assertSame(popup, ReflectionHelpers.getField(service, "m_view"));
        assertEquals("90%", ((TextView) popup.findViewById(R.id.leftpod_battery_txt)).getText().toString());
        assertEquals("50%", ((TextView) popup.findViewById(R.id.box_battery_txt)).getText().toString());
        assertEquals(R.drawable.bat_90_text, shown(popup, R.id.rightpod_battery));

        // A single down event at (1, 1) is enough to close the popup and clear m_view.
        popup.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isAttachedToWindow());
        assertNull(ReflectionHelpers.getField(service, "m_view"));
    }

    @Test
    public void popupSettingsButtonClosesItAndOpensTheMainScreen() throws Exception {
        AirpodScanningService service = start(0).get();
        service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, -60, 7, 8, 5, 0, 0xA));
        ShadowLooper.idleMainLooper();
        View popup = ReflectionHelpers.getField(service, "m_view");
        assertTrue(popup.isAttachedToWindow());
        // Emptied so that the poll below finds only the settings button's activity.
        shadowOf(app).clearNextStartedActivities();
        popup.findViewById(R.id.btn_setting).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isAttachedToWindow());
        assertNull(ReflectionHelpers.getField(service, "m_view"));
        Intent opened = null;
        // The start is not queued as soon as the click is idled, so this polls up to 100 times at
        // 20 ms each, about two seconds.
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(20);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Started from a service context, the activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void notificationIconFollowsTheAverageOfBothBuds() {
        AirpodScanningService service = start(2).get();
        // Each case holds the left level, the right level and the expected large icon.
        int[][] cases = {{10, 6, R.drawable.noti_large_90}, {9, 0, R.drawable.noti_large_50}, {1, 2, R.drawable.noti_large_10}, {0, 1, R.drawable.noti_large_100}};
        // Rises by 5 per case, from -85 to -70, so each reading is stronger than the last kept one
        // and replaces it.
        int rssi = -90;
        for (int[] c : cases) {
            service.m_scan_callback.onScanResult(1, TestSupport.advert(BUDS, rssi += 5, c[0], c[1], 5, 0, 0xA));
            assertEquals(c[2], largeIconOf(notification()));
        }
    }

    @Test
    public void locationBasedServiceRunsInTheForegroundBesideTheOthers() {
        start(2);
        // Built while the scanning service runs, so the notifications with ids 4998 and
        // NOTI_AIRPODINFO_ID can be checked side by side.
        AirpodLocationBasedScanningService service = Robolectric.buildService(AirpodLocationBasedScanningService.class)
                .create().startCommand(0, 1).get();
        assertEquals(4998, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(4998));
        assertNotNull(shadowOf(nm).getNotification(AirpodScanningService.NOTI_AIRPODINFO_ID));
    }

    /**
     * Resource id that the popup image's drawable was created from.
     */
    private static int shown(View popup, int id) {
        return shadowOf(((ImageView) popup.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Which noti_large picture the notification's large icon was decoded from, by its colour. */
    private int largeIconOf(Notification notification) {
        // Only the centre pixel is compared, so the candidate pictures must differ there; 0 means
        // none matched.
        android.graphics.Bitmap icon = ((android.graphics.drawable.BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
        int[] ids = {R.drawable.noti_large_10, R.drawable.noti_large_50, R.drawable.noti_large_90, R.drawable.noti_large_100};
        for (int id : ids) {
            android.graphics.Bitmap candidate = android.graphics.BitmapFactory.decodeResource(app.getResources(), id);
            if (candidate.getPixel(candidate.getWidth() / 2, candidate.getHeight() / 2) == icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) {
                return id;
            }
        }
        return 0;
    }
}
