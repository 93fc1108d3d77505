/*
 * Runs as a started Android service that reads left, right and box battery levels from nearby
 * Bluetooth LE advertisements and shows them in a notification and, optionally, a floating overlay
 * window. onStartCommand loads settings and requests the headset profile proxy. Once that proxy
 * reports a connected device, its listener builds a manufacturer-data scan filter, and scan_device
 * runs a ten-second scan whose results get_battery_info decodes into the shared DeviceInfo object
 * before drawing. When the ear-spoofing setting is on, a second scan feeds the static
 * location_update, which tracks the advertiser's changing address and pauses or resumes media
 * through ear_spoof_checking. A Timer repeats the scan at the configured period, and onDestroy
 * stops the scans, removes the overlay and tells AirpodAudioService to quit.
 */
package com.jaldafen.android.podroidpro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in instance fields. The scan filter, LE scanner, context, notification builder
 * and address-tracking timestamps are static so that the static location_update,
 * ear_spoof_checking and the static scan callback can reach them.
 */
public class AirpodScanningService extends Service{
    public static final String TAG = "AirpodScanningService";
    /**
     * Banner inside the overlay for the lite version; destroyed and set to null on an overlay
     * touch and in onDestroy.
     */
    AdView mAdView = null;

    private ImageButton b_setting;
    private ScanSettings m_settings;
    private BluetoothAdapter m_adapter;
    /**
     * Headset profile proxy from getProfileProxy; it is closed when a newer proxy replaces it,
     * when the profile service disconnects, and in onDestroy.
     */
    private BluetoothHeadset m_headset;
    private WindowManager m_window;
    /**
     * Created in onServiceConnected before update_timer schedules anything, so every scan_device
     * call made from the listener or the timer finds it set and can post its ten-second stop
     * runnable.
     */
    private Handler m_handler;
    /**
     * Inflated overlay view. Null makes draw_window_manager inflate and add a fresh one; non-null
     * makes it only refresh the existing views.
     */
    private View m_view;
    private TextView left_text;

    /**
     * Chooses what get_battery_info draws. True shows the overlay, which also updates the
     * notification; false messages MainActivity and updates only the notification. It is set for
     * each start command and forced to false by timer rescans.
     */
    private boolean show_window_manager = false;
    private int text_color = Color.WHITE;
    int color = 0x8000;
    /**
     * Scanner stored in onServiceConnected and shared by both scans; it stays null until the first
     * headset proxy callback.
     */
    static BluetoothLeScanner m_lescanner;
    /**
     * Application context stored by onStartCommand so the static ear_spoof_checking can reach the
     * audio service.
     */
    static Context context;
    AdView adView = null;
    AdRequest adRequest = null;
    /**
     * Current periodic rescan task. update_timer and onDestroy cancel it together with timer, so a
     * non-null tt goes with a non-null timer.
     */
    private TimerTask tt;
    private Timer timer;
    /**
     * Reference taken from DeviceInfo.get_airpod_info() when the service is constructed; used for
     * the preference setters and the pro-version check in draw_window_manager.
     */
    private DeviceInfo airpod_device = DeviceInfo.get_airpod_info();
    /**
     * Scan filter list rebuilt in each onServiceConnected and passed to both the battery scan and
     * the ear-spoofing scan.
     */
    static List<ScanFilter> filters;
    /**
     * Handles each result of the ear-spoofing scan. While the remembered address is trusted
     * (candi_find) and the packet comes from it, the packet drives play or pause. Otherwise, once
     * no matching packet has arrived for about three seconds, it spends about two seconds
     * collecting candidate addresses from packets whose levels resemble the stored ones, then
     * promotes the best candidate and trusts it again.
     */
    static void location_update(final ScanResult result){
        final BluetoothDevice device = result.getDevice();
        String decodedString;
        // Manufacturer-specific data for id 0x4c, without the id bytes; adverts without that entry
        // are ignored. The hex string built from it has two characters per byte, so hex index n
        // falls in byte n/2.
        byte[] decodedBytes = result.getScanRecord().getManufacturerSpecificData(0x4c);
        if(decodedBytes == null)return;
        decodedString = bytesToHex(decodedBytes);

        // Fast path: trust is on, an address is remembered, and this packet comes from that
        // address. Refreshing touch_time here is what keeps the re-discovery branch below from
        // running.
        if(candi_find == true && DeviceInfo.get_airpod_info().get_airpod_address()!= null && result.getDevice().getAddress().equals(DeviceInfo.get_airpod_info().get_airpod_address())) {
            touch_time = System.currentTimeMillis();
            Log.e(TAG, "location update !!, address = "+result.getScanRecord().getDeviceName() + ","+device.getAddress());
            // Hex digits 10 through 16 of the record, the same seven-digit window that
            // get_battery_info parses. ear_spoof_checking reads its second digit, which is record
            // digit 11.
            ear_spoof_checking(decodedString.substring(10, 17));
            DeviceInfo.get_airpod_info().set_airpod_address(result.getDevice().getAddress());
        }
        else{
            // Integer division truncates, so "> 2" needs at least 3000 ms since the last matching
            // packet. At 2999 ms the quotient is 2, and the packet is dropped without further
            // work.
            long now = System.currentTimeMillis();
            if((now - touch_time)/1000 >2) {
                // touch_time starts at 0, so the very first packet gives a huge quotient and
                // enters this branch. Stamping it here makes the next gap count from this packet.
                if (touch_time == 0){
                    touch_time = System.currentTimeMillis();
                }

                Log.e(TAG, "mac address is changed spoof_time = "+candi_find);
                Log.e(TAG,"address1 = "+result.getDevice().getAddress()+", address2 = "+DeviceInfo.get_airpod_info().get_airpod_address());
                // Trust in the old address is dropped until a candidate is promoted, so packets
                // from that address also take this slow branch.
                candi_find = false;
                // A spoof_time of 0 means no collection window is open. Opening one clears the
                // address and both candidates, so only packets seen inside this window compete.
                if(spoof_time == 0){
                    spoof_time = System.currentTimeMillis();
                    DeviceInfo.get_airpod_info().set_airpod_address(null);
                    DeviceInfo.get_airpod_info().set_airpod_address_candi(null);
                    DeviceInfo.get_airpod_info().set_airpod_address_candi2(null);
                }
                now = System.currentTimeMillis();
                //wait the seconds
                Log.e(TAG,"time = "+(now-spoof_time)/1000);
                // The same truncation applies here: the window closes once at least 2000 ms have
                // passed since it opened. For example, a window opened at t=10000 ms keeps
                // collecting for a packet at t=11999 (quotient 1) and promotes for one at t=12000
                // (quotient 2).
                if((now-spoof_time)/1000 >1){
                    spoof_time = 0;

                    // Promotion prefers the primary address, then the first candidate, then the
                    // second. The second may still be null; the fast path then stays closed
                    // because it needs a non-null address, and the next packet past the
                    // three-second gap opens a new window.
                    if(DeviceInfo.get_airpod_info().get_airpod_address()!=null){
                        Log.e(TAG,"FIRST ADDRESS = "+DeviceInfo.get_airpod_info().get_airpod_address());
                    }
                    else if(DeviceInfo.get_airpod_info().get_airpod_address_candi()!=null){
                        Log.e(TAG,"SECOND ADDRESS = "+DeviceInfo.get_airpod_info().get_airpod_address_candi());
                        DeviceInfo.get_airpod_info().set_airpod_address(DeviceInfo.get_airpod_info().get_airpod_address_candi());
                    }
                    else{
                        Log.e(TAG,"THIRD ADDRESS = "+DeviceInfo.get_airpod_info().get_airpod_address_candi2());
                        DeviceInfo.get_airpod_info().set_airpod_address(DeviceInfo.get_airpod_info().get_airpod_address_candi2());
                    }
                    // Trusting the promoted address sends its packets down the fast path again.
                    candi_find = true;
                }
                else{
                    String temp_device;
                    if(decodedString == null)return;
                    // Record digit 17 is tested through its four-bit form: a set top bit (digit 8
                    // through F) skips the packet, the same test get_battery_info applies.
                    temp_device = ""+decodedString.charAt(17);
                    if(change_hex_to_binary(temp_device).charAt(0) == '1')return;
                    decodedString = decodedString.substring(10,17);
                    if(decodedString == null)return;
                    String level_digit;

                    level_digit = ""+decodedString.charAt(2);
                    if(level_digit == null)return;

                    // Level digits decode the same way here and in get_battery_info: F gives -1, A
                    // keeps the default 10, and any other hex digit gives its value capped at 10.
                    // For example, '7' gives 7 and 'C' (12) becomes 10.
                    int left = 10;

                    if(level_digit.equalsIgnoreCase("F")){
                        left = -1;
                    }
                    else if(!level_digit.equalsIgnoreCase("A")){
                        left = Integer.parseInt(""+decodedString.charAt(2),16);
                        if(left >10)left = 10;
                    }
                    int right = 10;
                    level_digit = ""+decodedString.charAt(3);
                    if(level_digit == null)return;
                    if(level_digit.equalsIgnoreCase("F")){
                        right = -1;
                    }
                    else if(!level_digit.equalsIgnoreCase("A")){
                        right = Integer.parseInt(""+decodedString.charAt(3),16);
                        if(right >10)right = 10;
                    }

                    int box = 10;
                    level_digit = ""+decodedString.charAt(5);
                    if(level_digit == null)return;
                    if(level_digit.equalsIgnoreCase("F")){
                        box = -1;
                    }
                    else if(!level_digit.equalsIgnoreCase("A")){
                        box = Integer.parseInt(""+decodedString.charAt(5),16);
                    }

                    temp_device = ""+decodedString.charAt(4);
                    String charging_bits;

                    charging_bits = change_hex_to_binary(temp_device);
                    if(charging_bits==null)return;

                    boolean left_charging,right_charging,box_charging;
                    left_charging = (charging_bits.charAt(1) == '1');
                    right_charging = (charging_bits.charAt(2) == '1');
                    box_charging = (charging_bits.charAt(3) == '1');

                    // A packet whose left and right digits are both F adds no candidate.
                    if(right == -1 && left == -1){
                        return;
                    }

                    Log.e(TAG, DeviceInfo.get_airpod_info().get_right_battery_level()+"right,"+DeviceInfo.get_airpod_info().get_left_battery_level()+"left");
                    Log.e(TAG,"DD"+ right+"right,"+left+"left");
                    // Candidates are graded by closeness to the levels stored by the battery scan:
                    // each side must be within one step. Example: stored right 7 and left 8
                    // against a packet with right 8 and left 8 passes both tests; a packet with
                    // right 5 fails the right test and ends as the second candidate.
                    if(DeviceInfo.get_airpod_info().get_right_battery_level()>=right-1 && DeviceInfo.get_airpod_info().get_right_battery_level()<=right+1){
                        if(DeviceInfo.get_airpod_info().get_left_battery_level()>=left-1 && DeviceInfo.get_airpod_info().get_left_battery_level()<=left+1){
                            Log.e(TAG,"first--");
                            //set candidate to airpod address
                            if(DeviceInfo.get_airpod_info().get_rssi()<=result.getRssi()){
                                DeviceInfo.get_airpod_info().set_airpod_address(device.getAddress());
                                Log.e(TAG,"second--");
                            }
                            else{
                                DeviceInfo.get_airpod_info().set_airpod_address_candi(device.getAddress());
                                Log.e(TAG,"third--");
                            }
                        }
                        else{
                            // The right side matches but the left does not, so the address can
                            // only become the second candidate.
                            Log.e(TAG,"fourth--");
                            //set candidate to 2
                            DeviceInfo.get_airpod_info().set_airpod_address_candi2(device.getAddress());
                        }
                    }
                    else{
                        // A right side out of range also ends as the second candidate, so any
                        // parsed packet from the window remains a last-resort choice for
                        // promotion.
                        DeviceInfo.get_airpod_info().set_airpod_address_candi2(device.getAddress());
                    }
                }
            }
        }
    }

    /**
     * Time of the last packet from the trusted address; 0 until the first packet arrives.
     */
    static long touch_time = 0;

    /**
     * Start of the current candidate-collection window; 0 means no window is open.
     */
    static long spoof_time = 0;
    /**
     * True while the remembered address is trusted. It starts true, but the fast path still needs
     * a non-null address, which is learned later.
     */
    static boolean candi_find = true;

    /**
     * Static builder created in onStartCommand and reused by every draw method, so each notify
     * call rewrites the fields of the same notification.
     */
    static NotificationCompat.Builder builder;
    NotificationChannel nc;
    NotificationManager nm ;
    Intent main_intent;
    PendingIntent content_intent;
    int theme;
    /**
     * Set when ear_spoof_checking dispatches pause and cleared when it dispatches play. This stops
     * play from being sent unless this code paused, and stops pause from being sent twice.
     */
    static boolean is_paused = false;

    /**
     * Id of the foreground notification on Android O and later and of every battery update, so
     * updates replace that notification instead of adding new ones.
     */
    final static int NOTI_AIRPODINFO_ID = 3998;
    /**
     * Count of empty ten-second scan windows that scan_device has retried; reset to 0 on every
     * start command.
     */
    static int retry_cnt = 0;
    BluetoothProfile current_profile;
    int CHANNEL_ID = 1238;
    /**
     * Serves as both the id and the visible name of the notification channel.
     */
    String CHANNEL_ID_STR = "podpro";
    final static int NOTI_CHANNEL_ID = 4998;
    /**
     * Each start command reloads settings, rebuilds the notification setup and requests a new
     * headset proxy. The extra "timer_command" decides what the proxy listener does next; a null
     * intent or missing extras count as command 0.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Stored before any scan is started, because the static ear_spoof_checking needs it to
        // reach the audio service.
        context = getApplicationContext();
        main_intent = new Intent(getApplicationContext(),MainActivity.class);
        // Opens MainActivity from the battery notifications; draw_window_manager rebuilds it the
        // same way before its own notification updates.
        content_intent = PendingIntent.getActivity(getApplicationContext(),0,main_intent,PendingIntent.FLAG_UPDATE_CURRENT);
        retry_cnt = 0;

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent;
        // From Android O a channel is required. The service is promoted to the foreground at once
        // with a bare notification, which later battery updates replace under the same id.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            notificationIntent, 0);
            nc = new NotificationChannel(CHANNEL_ID_STR, CHANNEL_ID_STR, NotificationManager.IMPORTANCE_MIN);
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            nm.createNotificationChannel(nc);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID_STR);
            builder.setSmallIcon(R.drawable.noticon).
                    setContentIntent(pendingIntent);

            startForeground(NOTI_AIRPODINFO_ID,builder.build());
        }
        else{
            // Before Android O the builder has no channel and startForeground is not called here.
            pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            notificationIntent, 0);
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.noticon).
                    setContentIntent(pendingIntent);
        }

        // Kept in the sf field; set_preference opens the same file again on its own.
        sf = getSharedPreferences(String.format(getString(R.string.airpod_settings_file)),0);
        int pro_version_flag = sf.getInt(String.format(getString(R.string.airpod_get_pro_version)),0);
        DeviceInfo.get_airpod_info().set_is_pro_version(pro_version_flag);
        // Pro flag 0 means the lite version, which initializes the ads SDK here so the overlay can
        // load its banner later.
        if(pro_version_flag == 0) {
            Log.e(TAG, "[LITE VERSION ACTIVATE]");
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        }
        else{
            Log.e(TAG,"[PRO VERSION ACTIVATE]");
        }
        set_preference();
        int timer_command = 0;
        // Extras are read only when present; a missing key also yields 0 from getInt.
        if(intent!=null){
            if(intent.getExtras() != null)timer_command = intent.getExtras().getInt("timer_command");
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off the service stops itself without requesting a proxy. With no adapter
        // at all it goes on, and profile_connection then skips the proxy request.
        if(bluetoothAdapter != null ){
            if(!bluetoothAdapter.isEnabled()){
                Log.e(TAG, "BLUETOOTH IS OFF");
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
            else{
                Log.e( TAG,"BLUETOOTH IS ON!");
            }
        }

        profile_connection(timer_command);
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Binding is not supported; the service works only through start commands, and a bind request
     * reaches this exception.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * Copies the stored settings into DeviceInfo. Missing keys default to 0, except battery box
     * and battery notification, which default to 1, so a fresh install shows both.
     */
    public void set_preference(){
        SharedPreferences sf = getSharedPreferences(String.format(getString(R.string.airpod_settings_file)),0);
        int double_flag = sf.getInt(String.format(getString(R.string.airpod_double_check_event)),0);
        int triple_flag = sf.getInt(String.format(getString(R.string.airpod_triple_check_event)),0);
        int quad_flag = sf.getInt(String.format("airpod_quad_check_event"),0);
        int hexa_flag = sf.getInt(String.format("airpod_hexa_check_event"),0);
        int ear_spoof_flag = sf.getInt(String.format(getString(R.string.airpod_ear_spoofing)),0);
        int battery_window_manager_flag = sf.getInt(String.format(getString(R.string.airpod_battery_box)),1);
        int battery_notification_flag = sf.getInt(String.format(getString(R.string.airpod_battery_notification)),1);
        int pro_version_flag = sf.getInt(String.format(getString(R.string.airpod_get_pro_version)),0);
        // The theme lives in its own preferences file, whose name is also its key;
        // draw_window_manager reads it from there again when it inflates the overlay.
        sf = getSharedPreferences(String.format(getString(R.string.airpod_theme)),0);

        int theme = sf.getInt(String.format(getString(R.string.airpod_theme)),0);
        airpod_device.set_ear_spoofing(ear_spoof_flag);
        airpod_device.set_double_tab_event(double_flag);
        airpod_device.set_triple_tab_event(triple_flag);
        airpod_device.set_quad_tab_event(quad_flag);
        airpod_device.set_hexa_tab_event(hexa_flag);
        airpod_device.set_battery_notification_event(battery_notification_flag);
        airpod_device.set_battery_box_event(battery_window_manager_flag);
        airpod_device.set_theme(theme);
        airpod_device.set_is_pro_version(pro_version_flag);
    }
    /**
     * The period setting is in minutes and defaults to 10; 0 disables rescans. Any earlier task
     * and its timer are cancelled first so only one task fires.
     */
    public void update_timer(){

        int timeout;
        DeviceInfo airpod_info = DeviceInfo.get_airpod_info();
        SharedPreferences sf = getSharedPreferences(String.format(getString(R.string.airpod_settings_file)),0);
        String period_key = String.format(getString(R.string.airpod_update_period));
        airpod_info.set_period_flag(0);
        timeout = sf.getInt(period_key,10);
        Log.e(TAG, "update_timer[timeout="+timeout+"]");
        if(tt!=null) {
            tt.cancel();
            tt = null;
            timer.cancel();
        }
        if(timeout == 0){
            return;
        }
        // Runs on the Timer's own thread, not the main thread. scan_device only posts its delayed
        // stop to m_handler, and exceptions are caught here so they cannot end the Timer thread.
        tt = new TimerTask() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                Log.e("PODPRO", "Timer Run");
                try {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Once the headset profile is no longer connected, both battery notifications
                    // are cleared; the scan below still runs if the adapter is on.
                    if(BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED){
                        nm.cancel(1234);
                        nm.cancel(NOTI_AIRPODINFO_ID);
                    }
                    if(bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && bluetoothAdapter.isEnabled()){
                        // Timer rescans never open the overlay; get_battery_info then refreshes
                        // only the notification and MainActivity.
                        show_window_manager = false;
                        scan_device(true);
                    }
                } catch (Exception e) {
                    Log.e("Podsmaster","exception");
                }
            }
        };
        timer = new Timer();
        // Delay and period both equal the setting in milliseconds. For example, 10 minutes gives
        // 60*1000*10 = 600000 ms, so the first rescan comes one full period after scheduling. The
        // product is int arithmetic and stays exact up to 35791 minutes.
        timer.schedule(tt, 60*1000*timeout, 60*1000*timeout);
        Log.e("PODPRO", "Schedule!");
    }

    /**
     * Requests the headset profile proxy and does the start-up work in its callback. The callback
     * arrives later, so the timer, the scan filter and the first scan are all set up there rather
     * than in onStartCommand.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @SuppressLint("UnspecifiedImmutableFlag")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void profile_connection(final int timer_command) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.e("Podsmaster","onServiceConnected = "+profile);
                // Only headset callbacks are handled, since only the headset profile is requested.
                if(profile == BluetoothProfile.HEADSET) {
                    // Each start asks for a new proxy; the one it replaces is closed.
                    if(m_headset != null && m_headset != proxy)
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, m_headset);
                    m_headset = (BluetoothHeadset) proxy;

                    // m_adapter and m_handler are set here, before update_timer and scan_device,
                    // because both depend on them.
                    m_adapter = BluetoothAdapter.getDefaultAdapter();
                    m_handler = new Handler();
                    current_profile = proxy;
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    if(devices.size()>0) {
                        Log.e("AirpodScanningService", "Connected Devices: " + devices.size());
                        Log.e("AirpodScanningService", " connected = " + devices.get(0).getName() + "," + devices.get(0).getAddress().toString());
                    }
                    // With nothing connected, and unless command 5 forces a scan, the notification
                    // is hidden, AirpodAudioService is told to quit through quit_command=1, and
                    // the service leaves the foreground without scheduling a timer or scanning.
                    if(timer_command != 5 && devices.size()<1){
                        try {
                            Log.e(TAG, "That's what I want!");
                            nm.cancel(NOTI_AIRPODINFO_ID);
                            Intent serviceIntent = new Intent(getApplicationContext(), AirpodAudioService.class);
                            serviceIntent.putExtra("quit_command", 1);
                            Log.e(TAG, "Remote : Scanning Destroy to call onStartCommand");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // From Android O a service started this way must call
                                // startForeground soon after, so startForegroundService is used
                                // there.
                                startForegroundService(serviceIntent);
                            } else {
                                startService(serviceIntent);
                            }
                            stopForeground(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // The timer is rescheduled on every start that reaches this point, replacing
                    // any earlier task.
                    update_timer();
                    // Command 1 only applies a changed period: it reschedules and returns without
                    // scanning.
                    if(timer_command == 1){
                        Log.e("PODPRO", "timer settings is changed");
                        return;
                    }
                    // Command 2 scans without the overlay. Any other command shows the overlay
                    // when the battery-box setting is 1, its default.
                    if(timer_command == 2){
                        show_window_manager = false;
                    }
                    else{
                        if(getSharedPreferences(String.format(getString(R.string.airpod_settings_file)),0).getInt(String.format(getString(R.string.airpod_battery_box)),1)==1){
                            show_window_manager = true;
                        }
                        else{
                            show_window_manager = false;
                        }
                    }
                    Log.e("PODPRO","timer_commmand = "+timer_command+", window_maanger = "+show_window_manager);
                    int android_ver = Build.VERSION.SDK_INT;
                    if(android_ver>= Build.VERSION_CODES.LOLLIPOP) {
                        // Stored in the static field so scan_device and both scans share one
                        // scanner.
                        m_lescanner = m_adapter.getBluetoothLeScanner();
                        m_settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                        filters = new ArrayList<>();

                        // The filter matches manufacturer data for id 76 (0x4c, the id the
                        // callbacks read) whose first two bytes equal 7 and 0x19. The mask is 0xFF
                        // for those two bytes and 0 for the other 25, so the rest may hold
                        // anything.
                        byte[] manufacturerData = new byte[27];
                        byte[] manufacturerDataMask = new byte[27];
                        manufacturerData[0] = 7;
                        manufacturerData[1]= 0x19;
                        manufacturerDataMask[0]=(byte)0xFF;
                        manufacturerDataMask[1]=(byte)0xFF;

                        ScanFilter.Builder all_filter = new ScanFilter.Builder().setManufacturerData(76,manufacturerData,manufacturerDataMask);
                        filters.add(all_filter.build());
                        // The first scan starts at once only if the adapter is still on; otherwise
                        // scanning waits for the first timer run.
                        if(m_adapter != null && m_adapter.getState() == BluetoothAdapter.STATE_ON && m_adapter.isEnabled()){
                            scan_device(true);
                        }
                    }
                    else {
                        // Below Lollipop no scanner or filter is built and no scan is started from
                        // here.
                        Toast.makeText(getApplication(), "Sorry Your version(under Lollipop) not support on this app", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // When the profile service goes away, the proxy is closed and the whole service stops;
            // if no proxy is held, nothing happens.
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onServiceDisconnected(int profile) {
                Log.e("Podsmaster","[scan]onServiceDisonntect");
                if (m_headset != null) {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, m_headset);
                    m_headset = null;
                    stopSelf();
                }
            }
        };
        // Without an adapter no proxy is requested, so for this start no listener callback or scan
        // runs.
        if(bluetoothAdapter != null)
            bluetoothAdapter.getProfileProxy(this,listener,BluetoothProfile.HEADSET);
    }
    /**
     * Handle passed to startLeScan and stopLeScan on releases below Lollipop.
     */
    private BluetoothAdapter.LeScanCallback m_le_scanner_callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    };
    /**
     * Callback of the ear-spoofing scan. It is static because location_update and all its state
     * are static; batched results are processed in list order.
     */
    public static ScanCallback m_scan_callback_location_based = new ScanCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            location_update(result);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            for (ScanResult result : results) {
                // Process the result.
                location_update(result);
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.i("Podsmaster", String.valueOf(errorCode));
            super.onScanFailed(errorCode);
        }
    };
    /**
     * With enable true it clears DeviceInfo, starts the battery scan at once, and posts a runnable
     * that stops it ten seconds later and then retries, stops the service, or starts the
     * ear-spoofing scan. With enable false it stops both scans. Adapter state errors and null
     * fields stop the service.
     */
    private void scan_device(final boolean enable) {
        Log.e("Podsmaster", "scan device");
        int android_ver = Build.VERSION.SDK_INT;

        try {
            // Levels of -1 mean nothing has been heard yet for the retry check below. An RSSI of
            // -255 lets the first valid packet pass the stronger-signal test in get_battery_info.
            airpod_device.set_airpod_info(-1, -1, -1, false, false, false, -255, 0);
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Batching support selects low-latency settings with a 2 ms report delay; without it,
            // default scan settings are used.
            boolean bBatchSupported = mBluetoothAdapter.isOffloadedScanBatchingSupported();
            if (bBatchSupported)
                Log.e(TAG, "offload = " + bBatchSupported);
            else Log.e(TAG, "offload = " + bBatchSupported);
            if (enable) {
                // Runs on m_handler's looper after 10000 ms, and stops the battery scan first in
                // every case.
                m_handler.postDelayed(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        try {
                            if (android_ver < Build.VERSION_CODES.LOLLIPOP) {
                                if (m_adapter != null) {
                                    if (m_le_scanner_callback != null)
                                        m_adapter.stopLeScan(m_le_scanner_callback);
                                }
                            } else {
                                if (m_lescanner != null) {
                                    if (m_scan_callback != null)
                                        m_lescanner.stopScan(m_scan_callback);
                                }
                            }
                            // Both levels still at -1 means no packet passed get_battery_info
                            // during this window.
                            if (DeviceInfo.get_airpod_info().get_right_battery_level() == -1 && DeviceInfo.get_airpod_info().get_left_battery_level() == -1) {
                                if (current_profile != null) {
                                    // Each retry posts another ten-second window while the proxy
                                    // still lists a connected device, and retry_cnt grows even
                                    // when it lists none. Example: starting at 0 with devices
                                    // connected and nothing ever heard, windows ending at counts 0
                                    // to 4 retry, and the one that finds 5 stops the service,
                                    // about 60 s after the first scan.
                                    if (retry_cnt < 5) {
                                        List<BluetoothDevice> devices = current_profile.getConnectedDevices();
                                        Log.e("AirpodScanningService", "retry = " + retry_cnt + "Connected Devices: " + devices.size());
                                        if (devices.size() > 0) {
                                            Log.e("AirpodScanningService", " connected = " + devices.get(0).getName() + "," + devices.get(0).getAddress().toString());
                                            scan_device(true);
                                        }
                                        retry_cnt++;
                                    }
                                    else{
                                        stopSelf();
                                    }
                                }
                                // A window without data does not start the ear-spoofing scan.
                                return;
                            }

                            // The ear-spoofing scan starts only after a window that found levels.
                            // It is not stopped here and runs until scan_device(false).
                            if (DeviceInfo.get_airpod_info().get_ear_spoofing() == 1 && android_ver >= Build.VERSION_CODES.LOLLIPOP) {
                                if (bBatchSupported) {
                                    m_lescanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(2).build(),
                                            m_scan_callback_location_based);
                                } else
                                    m_lescanner.startScan(filters, new ScanSettings.Builder().build(), m_scan_callback_location_based);
                            }

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            Log.e("PODPRO", "SCANNING EXCEPTION(1)");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("PODPRO", "SCANNING EXCEPTION(2)");
                        }
                    }
                }, 10000);
                // The battery scan starts right away, before the posted stop runs.
                if (android_ver < Build.VERSION_CODES.LOLLIPOP) {
                    m_adapter.startLeScan(m_le_scanner_callback);
                } else {
                    if (bBatchSupported) {
                        m_lescanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(2).build(),
                                m_scan_callback);
                    } else
                        m_lescanner.startScan(filters, new ScanSettings.Builder().build(), m_scan_callback);
                }
            }
            else {
                // Disabling stops the battery scan and, on Lollipop and later, the ear-spoofing
                // scan as well.
                if(android_ver < Build.VERSION_CODES.LOLLIPOP){
                    if(m_adapter != null){
                        if(m_le_scanner_callback != null)
                            m_adapter.stopLeScan(m_le_scanner_callback);
                    }
                }
                else {
                    if(m_lescanner != null){
                        if(m_scan_callback != null)
                            m_lescanner.stopScan(m_scan_callback);
                    }
                    if(m_le_scanner_callback != null & m_scan_callback_location_based != null){
                        if(m_lescanner != null)
                            m_lescanner.stopScan(m_scan_callback_location_based);
                        else{
                            Log.e("PODPRO","SCAN DEVICE is null(2)");
                            stopSelf();
                            return;
                        }
                        Log.e(TAG,"LOCATION SERVICE DESTROY");
                    }
                }
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
            Log.e("PODPRO","SCAN DEVICE EXECEPTION(1)");
            stopSelf();
        }catch(NullPointerException e){
            e.printStackTrace();
            Log.e("PODPRO","SCAN DEVICE EXECEPTION(2)");
            stopSelf();
        }
    }

    /**
     * Turns digit 1 of the seven-digit window from location_update into a media pause or play key
     * event. The digit is expanded to four bits, and bits 0 and 2 are tested.
     */
    private static void ear_spoof_checking(String ear){
        try {
            AudioManager am;

            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String ear_spoof = change_hex_to_binary("" + ear.charAt(1));

            // Either tested bit at 0 pauses, while both at 1 plays. Example: '3' becomes '0011'
            // and charAt(0) is '0', so pause; 'B' becomes '1011' with both tested bits '1', so
            // play.
            if (ear_spoof.charAt(2) == '0' || ear_spoof.charAt(0) == '0') {
                if (am != null) {
                    Log.e(TAG, "PAUSE");
                    // Pause is sent only while music is playing and this code has not already
                    // paused, so repeated packets send a single pause.
                    if (am.isMusicActive() && !is_paused) {
                        DeviceInfo.get_airpod_info().set_location_mode(1);
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
                        is_paused = true;
                    }
                }
            } else {
                if (am != null) {
                    Log.e(TAG, "PLAY");
                    // Play is sent only to undo a pause sent here; music paused elsewhere is left
                    // alone.
                    if (is_paused == true) {
                        DeviceInfo.get_airpod_info().set_location_mode(1);
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
                        is_paused = false;
                    }
                }
            }
        }catch (Exception e){
            // A short string, a missing audio service or a non-hex digit all end here with a log
            // and no key event.
            Log.e("Podsmaster","charAtException occurs");
        }
    }
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Uppercase hex, two characters per byte, high nibble first. Example: byte 0x07 gives "07" and
     * (byte)0xAF gives "AF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF undoes sign extension, so negative bytes still give nibble indexes
            // from 0 to 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    // Converts hex digits into a binary string padded to four bits per digit.
    private static String change_hex_to_binary(String hex){
        // A leading 1 is placed above the digits so BigInteger.toString(2) keeps leading zeros; it
        // is stripped before returning.
        StringBuilder prefix = new StringBuilder("1");

        // The prefix gains one zero per input digit. Example: "5" makes the prefix "10" (16), and
        // 5+16=21 is "10101", returned as "0101". "3F" makes "100" (256), and 63+256=319 is
        // "100111111", returned as "00111111".
        while(prefix.length()<=hex.length()){
            prefix.append("0");
        }
        BigInteger value = new BigInteger(hex,16);
        BigInteger offset = new BigInteger(prefix.toString(),16);
        value = value.add(offset);
        hex = value.toString(2);

        return hex.substring(1);
    }
    /**
     * Callback of the ten-second battery scan; every single or batched result goes through
     * get_battery_info.
     */
    public ScanCallback m_scan_callback = new ScanCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            get_battery_info(result);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            for (ScanResult result : results) {
                get_battery_info(result);
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.i("Podsmaster", String.valueOf(errorCode));
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Decodes one advert into left, right and box levels plus three charging flags. It stores them
     * in DeviceInfo when the packet is both stronger and different, then draws the overlay or
     * notification and may start AirpodAudioService. Null fields, short records and other
     * exceptions are logged, and the packet is dropped.
     */
    private void get_battery_info(ScanResult result){
        try{
            Log.e(TAG,"get_battery_info = "+result.getDevice().getAddress());
            if(result == null){
                Log.e(TAG,"result is null");
                return;
            }
            String decodedString;
            byte[] decodedBytes = result.getScanRecord().getManufacturerSpecificData(0x4c);
            if(decodedBytes == null)return;
            decodedString = bytesToHex(decodedBytes);
            String temp_device;
            if(decodedString == null){
                Log.e(TAG,"1");
                return;
            }
            // The same digit-17 test as in location_update: a top bit of 1 drops the packet.
            temp_device = ""+decodedString.charAt(17);
            if(change_hex_to_binary(temp_device).charAt(0) == '1'){
                Log.e(TAG,"2");
                return;
            }

            // Keeps record digits 10 through 16. Below, index 2 is left, 3 is right, 4 holds the
            // charging bits and 5 is the box.
            decodedString = decodedString.substring(10,17);
            if(decodedString == null){
                Log.e(TAG,"3");
                return;
            }

            String level_digit;

            level_digit = ""+decodedString.charAt(2);
            if(level_digit == null) {
                Log.e(TAG,"4");
                return;
            }
            // F means -1; A or no match keeps 10; any other digit is its value capped at 10.
            int left = 10;

            if(level_digit.equalsIgnoreCase("F")){
                left = -1;
            }
            else if(!level_digit.equalsIgnoreCase("A")){
                left = Integer.parseInt(""+decodedString.charAt(2),16);
                if(left >10)left = 10;
            }

            int right = 10;
            level_digit = ""+decodedString.charAt(3);
            if(level_digit == null){
                Log.e(TAG,"5");
                return;
            }
            if(level_digit.equalsIgnoreCase("F")){
                right = -1;
            }
            else if(!level_digit.equalsIgnoreCase("A")){
                right = Integer.parseInt(""+decodedString.charAt(3),16);
                if(right >10)right = 10;
            }

            // The box uses the same decoding and, in this method, the same cap of 10.
            int box = 10;
            level_digit = ""+decodedString.charAt(5);
            if(level_digit == null){
                Log.e(TAG,"6");
                return;
            }
            if(level_digit.equalsIgnoreCase("F")){
                box = -1;
            }
            else if(!level_digit.equalsIgnoreCase("A")){
                box = Integer.parseInt(""+decodedString.charAt(5),16);
                if(box > 10)box = 10;

            }

            // Charging flags come from the four bits of record digit 14: bit 1 is left, bit 2 is
            // right and bit 3 is box. Example: '5' is "0101", so left and box are charging and
            // right is not.
            temp_device = ""+decodedString.charAt(4);
            String charging_bits;

            charging_bits = change_hex_to_binary(temp_device);
            if(charging_bits==null){
                Log.e(TAG,"7");
                return;
            }

            boolean left_charging,right_charging,box_charging;
            left_charging = charging_bits.charAt(1) == '1';
            right_charging = charging_bits.charAt(2) == '1';
            box_charging = charging_bits.charAt(3) == '1';

            // A packet with both sides at -1 carries no usable level and changes nothing.
            if(right == -1 && left == -1){
                Log.e(TAG,"10");
                return;
            }
            Log.e("Podsmaster","[candidate] left="+left+",charing="+left_charging+"right="+right+", charging="+right_charging
            +"box="+box+", charging="+box_charging);
            DeviceInfo airpodInfo = DeviceInfo.get_airpod_info();
            if(airpodInfo == null)return;
            // A packet is stored only if its RSSI beats the stored one and DeviceInfo.equal
            // reports different values. After scan_device's reset the stored RSSI is -255, so the
            // first decoded packet wins. Example: with -70 stored, a packet at -60 with new values
            // is stored, but one at -80 is not.
            if(airpodInfo.get_rssi()<result.getRssi() && !airpodInfo.equal(right,left,box,right_charging,left_charging,box_charging)) {
                // A box value of -1 keeps the box level already stored instead of overwriting it.
                if(box == -1){
                    box = airpodInfo.get_box_battery_level();
                }
                airpodInfo.set_airpod_info(right,left,box,right_charging,left_charging,box_charging, result.getRssi(),1);
                Log.e("Podsmaster","[exchange]Results: left="+left+",charing="+left_charging+"right="+right+", charging="+right_charging
                        +"box="+box+", charging="+box_charging);
                // location_update's fast path later compares incoming packets against this
                // address.
                airpodInfo.set_airpod_address(result.getDevice().getAddress());

                // draw_window_manager also refreshes the notification, so both paths end with a
                // notification update.
                if(show_window_manager){
                    draw_window_manager();
                } else{
                    // When the overlay is not shown, a message with what=100 and the application
                    // context as obj goes to MainActivity's static handler.
                    Message msg = new Message();
                    msg.obj = getApplicationContext();
                    msg.what = 100;
                    MainActivity.mHandler.sendMessage(msg);
                    draw_notification();
                }
                // AirpodAudioService is started only when it is not already running and at least
                // one of the double, triple, quad or hexa tap events is enabled.
                if(!DeviceInfo.get_airpod_info().getAudioServiceRunning(getApplicationContext())) {
                    SharedPreferences sf = getSharedPreferences(String.format(getString(R.string.airpod_settings_file)), 0);
                    int double_flag = sf.getInt(String.format(getString(R.string.airpod_double_check_event)), 0);
                    int triple_flag = sf.getInt(String.format(getString(R.string.airpod_triple_check_event)), 0);
                    int quad_flag = sf.getInt(String.format(getString(R.string.airpod_quad_check_event)), 0);
                    int hexa_flag = sf.getInt(String.format(getString(R.string.airpod_hexa_check_event)), 0);

                    if (double_flag != 0 || triple_flag != 0 || quad_flag != 0 || hexa_flag != 0) {
                        Log.e(TAG, "New Service Rising on Scanning Service!");
                        Intent intent = new Intent(getApplicationContext(), AirpodAudioService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Log.e(TAG, "Remote: start Audio Service");
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    }
                }
                else{
                    Log.e(TAG,"Remote: service already running");
                }
            }
        }catch(NullPointerException e){
            // A null result or any null field above ends here, and the packet is ignored.
            Log.e("Podsmaster", e.toString());
            return;
        }catch(StringIndexOutOfBoundsException ee){
            Log.e("Podsmaster","bound exception");
            return;
        }catch(Exception eee){
            Log.e("Podsmaster","Exception");
            return;
        }

    }
    /**
     * Settings file opened in onStartCommand.
     */
    SharedPreferences sf;
    /**
     * Maps a level from 0 to 10 to a battery drawable. With charging 0 there is one image per
     * step; other values use coarser charging images. Example: 6 gives bat_60_text, or
     * bat_50_text_charging when charging; -1 and anything outside 1 to 10 give bat_0_text.
     */
    private int get_battery_id(int value,int charging){
        int batt;
        if(charging == 0) {
            switch (value) {
                case 1:
                    batt = R.drawable.bat_10_text;break;
                case 2:
                    batt = R.drawable.bat_20_text;break;
                case 3:
                    batt = R.drawable.bat_30_text;
                    break;
                case 4:
                    batt = R.drawable.bat_40_text;
                    break;
                case 5:
                    batt = R.drawable.bat_50_text;
                    break;
                case 6:
                    batt = R.drawable.bat_60_text;
                    break;
                case 7:
                    batt = R.drawable.bat_70_text;
                    break;
                case 8:
                    batt = R.drawable.bat_80_text;
                    break;
                case 9:
                    batt = R.drawable.bat_90_text;
                    break;
                case 10:
                    batt = R.drawable.bat_100_text;
                    break;
                default:
                    batt = R.drawable.bat_0_text;
            }
        }
        else{
            switch (value) {
                case 1:
                case 2:
                    batt = R.drawable.bat_10_text_charging;
                    break;
                case 3:
                case 4:
                    batt = R.drawable.bat_30_text_charging;
                    break;
                case 5:
                case 6:
                case 7:
                    batt = R.drawable.bat_50_text_charging;
                    break;
                case 8:
                case 9:
                    batt = R.drawable.bat_80_text_charging;
                    break;
                case 10:
                    batt = R.drawable.bat_100_text_charging;
                    break;
                default:
                    batt = R.drawable.bat_0_text;
                    break;
            }
        }
         return batt;
    }
    /**
     * Levels are tenths, so the label appends "0%" to the number: 7 shows "70%" and 10 shows
     * "100%"; -1 and 0 both show "0%".
     */
    private void set_battery_txt(int value,TextView text){
        String label;
        if(value==-1) {
            value = 0;
        }
        if(value==0) {
            label = (""+value+"%");
        }
        else{
            label = (""+value+"0%");
        }

        text.setText(label);
    }
    /**
     * Updates the notification and shows the battery overlay. Without an overlay view it inflates
     * one, loads a banner for the lite version, applies theme images, wires the settings button
     * and touch dismissal, adds the view and finishes MainActivity. With a view it refreshes the
     * levels in place. Exceptions are caught and logged.
     */
    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void draw_window_manager() {
        try {

            int batt_type;
            DeviceInfo airpod_info = DeviceInfo.get_airpod_info();
            String percentage = "";

            // A box level of -1 shows as "not connected"; otherwise the level gets "0%" appended.
            if (airpod_info.get_box_battery_level() == -1) {
                percentage = ("not connected");
            } else {
                percentage = ("" + airpod_info.get_box_battery_level() + "0%");
            }
            // The large icon follows the integer mean of left and right. Levels 7 and 8 give 15/2
            // = 7, so noti_large_50; 9 and 10 give 9, so noti_large_90; both at -1 give -1 and
            // fall to the last branch.
            int curr_level = (airpod_info.get_left_battery_level()+airpod_info.get_right_battery_level())/2;

            if(curr_level >= 8){
                batt_type = R.drawable.noti_large_90;
            }
            else if(curr_level>=4){
                batt_type = R.drawable.noti_large_50;
            }
            else if(curr_level>=1){
                batt_type = R.drawable.noti_large_10;
            }
            else{
                batt_type = R.drawable.noti_large_100;
            }

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    batt_type);
            String device_name = DeviceInfo.get_airpod_info().get_devicename();
            if(device_name == null){
                device_name = "Airpods Pro";
            }
            // Uses the same id as the foreground notification, so it replaces that one. Ongoing
            // keeps it from being swiped away, and only-alert-once keeps updates quiet.
            builder.setContentTitle(device_name)
                    .setContentText("left=" + airpod_info.get_left_battery_level() + "0%, right=" + airpod_info.get_right_battery_level() + "0%, box="+percentage)
                    .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.noticon)
                    .setColor(ContextCompat.getColor(this,R.color.colorAccent))
                    .setVibrate(null).setOngoing(true).setOnlyAlertOnce(true)
                    .setLargeIcon(icon).setContentIntent(content_intent).setPriority(NotificationCompat.PRIORITY_LOW);
            nm.notify(NOTI_AIRPODINFO_ID,builder.build());

            int viewflag;
            // The overlay window type is a system alert before Android O and an application
            // overlay from O on.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                viewflag = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            else{
                viewflag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    viewflag, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT);
            // The lite overlay is 300 dp tall, 50 dp taller than the pro one; both are 340 dp
            // wide.
            if(airpod_device.get_is_pro_version() == 1) {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            }
            else{
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
            }

            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,340,getResources().getDisplayMetrics());
            params.gravity = Gravity.CENTER;
            params.windowAnimations = android.R.style.Animation_Toast;

            // First display builds the view from scratch. m_view is set back to null when a touch,
            // the settings button or onDestroy removes an attached overlay, so a later draw can
            // rebuild it.
            if(m_view == null){
                LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                m_window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                m_view = inflate.inflate(R.layout.custom_dialog_view, null);
                ImageView l_batt_level = m_view.findViewById(R.id.leftpod_battery);
                ImageView r_batt_level = m_view.findViewById(R.id.rightpod_battery);
                ImageView b_batt_level = m_view.findViewById(R.id.box_battery);
                TextView device = m_view.findViewById(R.id.device_name);
                TextView l_batt_txt = m_view.findViewById(R.id.leftpod_battery_txt);
                TextView r_batt_txt = m_view.findViewById(R.id.rightpod_battery_txt);
                TextView b_batt_txt = m_view.findViewById(R.id.box_battery_txt);
                // Only the lite version loads a banner; the listener just logs load success or the
                // failure code.
                if(DeviceInfo.get_airpod_info().get_is_pro_version() == 0) {
                    mAdView = m_view.findViewById(R.id.adView);
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);

                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.e("AirpodScanningService", "AD was LOADED");
                            super.onAdLoaded();
                        }
                        @Override
                        public void onAdFailedToLoad(int i){
                            Log.e("AirpodScanningService", "Loading AD was Failed = "+i);
                            super.onAdFailedToLoad(i);
                        }
                    });
                }
                ImageView airpod_image = m_view.findViewById(R.id.airpod_image);
                ImageView img = m_view.findViewById(R.id.image_pod);
                int pods_resource;
                int box_resource;
                // The theme index picks a pods and box drawable pair by resource name; an unknown
                // index sets resource 0 on both images.
                int theme = getSharedPreferences(String.format(getString(R.string.airpod_theme)), 0).getInt(String.format(getString(R.string.airpod_theme)), 0);
                Log.e(TAG,"theme = "+theme);
                switch(theme){
                    case 0:
                        pods_resource = getResources().getIdentifier("pods_real","drawable", getPackageName());
                        box_resource = getResources().getIdentifier("box_real","drawable", getPackageName());
                        break;
                    case 1:
                        pods_resource = getResources().getIdentifier("pods_real_black","drawable", getPackageName());
                        box_resource = getResources().getIdentifier("box_real_black","drawable", getPackageName());
                        break;
                    case 2:
                        pods_resource = getResources().getIdentifier("pods_real_sg","drawable", getPackageName());
                        box_resource = getResources().getIdentifier("box_real_sg","drawable", getPackageName());
                        break;
                    case 3:
                        pods_resource = getResources().getIdentifier("pods_real_red","drawable", getPackageName());
                        box_resource = getResources().getIdentifier("box_real_red","drawable", getPackageName());
                        break;
                    case 4:
                        pods_resource = getResources().getIdentifier("pods_real_gold","drawable", getPackageName());
                        box_resource = getResources().getIdentifier("box_real_gold","drawable", getPackageName());
                        break;
                    default:
                        pods_resource = 0;
                        box_resource = 0;
                        break;
                }
                airpod_image.setImageResource(pods_resource);
                img.setImageResource(box_resource);
                device.setText(airpod_info.get_devicename());
                img.setVisibility(View.VISIBLE);
                b_batt_level.setVisibility(View.VISIBLE);
                int l_battery = airpod_info.get_left_battery_level();
                int r_battery = airpod_info.get_right_battery_level();
                int b_battery = airpod_info.get_box_battery_level();
                boolean r_charging = airpod_info.get_right_is_charging();
                boolean l_charging = airpod_info.get_left_is_charging();
                boolean b_charging = airpod_info.get_box_is_charging();

                // Each level is capped at 10 before the image and text lookups, whatever its
                // charging state.
                if(l_charging){
                    if(l_battery>10)l_battery = 10;
                    l_batt_level.setImageResource(get_battery_id(l_battery,1));
                }
                else{
                    if(l_battery>10)l_battery=10;
                    l_batt_level.setImageResource(get_battery_id(l_battery,0));
                }
                set_battery_txt(l_battery,l_batt_txt);
                if(r_charging){
                    if(r_battery>10)r_battery=10;
                    r_batt_level.setImageResource(get_battery_id(r_battery,1));
                }
                else{
                    if(r_battery>10) r_battery=10;
                    r_batt_level.setImageResource(get_battery_id(r_battery,0));
                }
                set_battery_txt(r_battery,r_batt_txt);
                if(b_charging){
                    if(b_battery>10)b_battery=10;
                    b_batt_level.setImageResource(get_battery_id(b_battery,1));
                }
                else{
                    if(b_battery>10)b_battery=10;
                    b_batt_level.setImageResource(get_battery_id(b_battery,0));
                }
                set_battery_txt(b_battery,b_batt_txt);

                main_intent = new Intent(getApplicationContext(),MainActivity.class);
                content_intent = PendingIntent.getActivity(getApplicationContext(),0,main_intent,PendingIntent.FLAG_UPDATE_CURRENT);


                // A second notification update with the same content as the one above, now using
                // the rebuilt content_intent.
                String percentage2 = "";

                if (airpod_info.get_box_battery_level() == -1) {
                    percentage2 = ("not connected");
                } else {
                    percentage2 = ("" + airpod_info.get_box_battery_level() + "0%");
                }
                int curr_level2 = (airpod_info.get_left_battery_level()+airpod_info.get_right_battery_level())/2;
                int batt_type2;
                if(curr_level2 >= 8){
                    batt_type2 = R.drawable.noti_large_90;
                }
                else if(curr_level2 >= 4){
                    batt_type2 = R.drawable.noti_large_50;
                }
                else if(curr_level2>=1){
                    batt_type2 = R.drawable.noti_large_10;
                }
                else{
                    batt_type2 = R.drawable.noti_large_100;
                }
                Bitmap icon2 = BitmapFactory.decodeResource(getResources(), batt_type2);
                String device_name2 = DeviceInfo.get_airpod_info().get_devicename();

                if(device_name2 == null){
                    device_name2 = "Airpods Pro";
                }

                builder.setContentTitle(device_name2)
                        .setContentText("left=" + airpod_info.get_left_battery_level() + "0%, right=" + airpod_info.get_right_battery_level() + "0%, box="+percentage2)
                        .setWhen(System.currentTimeMillis())
                        .setColor(ContextCompat.getColor(this,R.color.colorAccent))
                        .setSmallIcon(R.drawable.noticon)
                        .setVibrate(null).setOnlyAlertOnce(true)
                        .setOngoing(true).setLargeIcon(icon2).setContentIntent(content_intent).setPriority(NotificationCompat.PRIORITY_LOW);
                nm.notify(NOTI_AIRPODINFO_ID,builder.build());
                Log.e("Podsmaster","show window manager = "+show_window_manager+", battery_event = "+airpod_info.get_battery_box_event()+m_view+R.id.adView);
                // The settings button removes the overlay and opens MainActivity as a new task
                // from a separate thread.
                b_setting = m_view.findViewById(R.id.btn_setting);
                b_setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_window != null) {
                            if (m_view != null) {
                                if (m_view.isAttachedToWindow()) {
                                    m_window.removeView(m_view);
                                    m_view = null;
                                }
                            }
                            m_window = null;
                        }
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (IllegalStateException e) {
                                    Log.e("Podsmaster", "onClick Illegal");
                                } catch (Exception e) {
                                    Log.e("Podsmaster", "onClick Exception");
                                }
                            }
                        };
                        t.start();
                    }
                });
                // Any touch on the overlay, including an outside touch reported through
                // FLAG_WATCH_OUTSIDE_TOUCH, destroys the banner and removes the overlay.
                View.OnTouchListener touchListener = new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (mAdView != null) {
                            mAdView.destroy();
                            mAdView = null;
                        }
                        if (m_window != null) {
                            if (m_view != null) {
                                if (m_view.isAttachedToWindow()) {
                                    m_window.removeView(m_view);
                                    m_view = null;
                                }
                            }
                            m_window = null;
                        }
                        return false;
                    }
                };
                m_view.setOnTouchListener(touchListener);
                // From Android M the overlay needs the draw-over-apps permission; without it, a
                // toast shows the overlay_str message before addView is tried.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.overlay_str), Toast.LENGTH_LONG).show();
                    }
                }
                try {
                    // The view is added only when it is not attached. A leftover window token is
                    // removed first, and an error from a window manager that does not know the
                    // view is ignored.
                    if (m_window != null) {
                        if(!m_view.isAttachedToWindow()){
                            if(m_view.getWindowToken()!= null){
                                try {
                                    m_window.removeView(m_view);
                                }catch(IllegalArgumentException e){

                                }
                            }
                            m_window.addView(m_view, params);
                        }
                    }
                    // Unless MainActivity is already finishing, it is finished so the overlay is
                    // shown on its own.
                    if(MainActivity._Main_Activity != null && MainActivity._Main_Activity.isFinishing()){
                        Log.e("Podsmaster", "FINISHING");
                    }
                    else {
                        Log.e("Podsmaster", "Not Finishing");
                        MainActivity._Main_Activity.finish();
                    }
                }
                catch (Exception e) {
                    Log.e("Podsmaster","badtokenexception");
                    e.printStackTrace();
                }
            } else {
                // For an existing overlay, the views are looked up again and their text and images
                // refreshed, and the layout is updated only while m_window is still held.
                ImageView l_batt_level = m_view.findViewById(R.id.leftpod_battery);
                ImageView r_batt_level = m_view.findViewById(R.id.rightpod_battery);
                ImageView b_batt_level = m_view.findViewById(R.id.box_battery);
                TextView l_batt_txt = m_view.findViewById(R.id.leftpod_battery_txt);
                TextView r_batt_txt = m_view.findViewById(R.id.rightpod_battery_txt);
                TextView b_batt_txt = m_view.findViewById(R.id.box_battery_txt);

                ImageView img;
                img = m_view.findViewById(R.id.image_pod);
                TextView device = m_view.findViewById(R.id.device_name);
                device.setText(airpod_info.get_devicename());
                img.setVisibility(View.VISIBLE);
                b_batt_level.setVisibility(View.VISIBLE);
                int l_battery = airpod_info.get_left_battery_level();
                int r_battery = airpod_info.get_right_battery_level();
                int b_battery = airpod_info.get_box_battery_level();
                boolean r_charging = airpod_info.get_right_is_charging();
                boolean l_charging = airpod_info.get_left_is_charging();
                boolean b_charging = airpod_info.get_box_is_charging();

                main_intent = new Intent(getApplicationContext(),MainActivity.class);
                content_intent = PendingIntent.getActivity(getApplicationContext(),0,main_intent,PendingIntent.FLAG_UPDATE_CURRENT);


                String percentage2 = "";

                if (airpod_info.get_box_battery_level() == -1) {
                    percentage2 = ("not connected");
                } else {
                    percentage2 = ("" + airpod_info.get_box_battery_level() + "0%");
                }
                int curr_level2 = (airpod_info.get_left_battery_level()+airpod_info.get_right_battery_level())/2;
                int batt_type2;
                if(curr_level2 >= 8){
                    batt_type2 = R.drawable.noti_large_90;
                }
                else if(curr_level2 >= 4){
                    batt_type2 = R.drawable.noti_large_50;
                }
                else if(curr_level2>=1){
                    batt_type2 = R.drawable.noti_large_10;
                }
                else{
                    batt_type2 = R.drawable.noti_large_100;
                }
                Bitmap icon2 = BitmapFactory.decodeResource(getResources(), batt_type2);
                // On this path the notification is refreshed only when the battery-notification
                // setting is 1.
                if(airpod_info.get_battery_notification_event() == 1) {
                    String device_name2 = DeviceInfo.get_airpod_info().get_devicename();
                    if(device_name2 == null){
                        device_name2 = "Airpods Pro";
                    }

                    builder.setContentTitle(device_name2)
                            .setContentText("left=" + airpod_info.get_left_battery_level() + "0%, right=" + airpod_info.get_right_battery_level() + "0%, box="+percentage2)
                            .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.noticon)
                            .setVibrate(new long[]{ 0 }).setOnlyAlertOnce(true)
                            .setOngoing(true).setColor(ContextCompat.getColor(this,R.color.colorAccent))
                            .setLargeIcon(icon2).setContentIntent(content_intent).setPriority(NotificationCompat.PRIORITY_LOW);
                    nm.notify(NOTI_AIRPODINFO_ID,builder.build());
                }
                if(l_charging){
                    if(l_battery>10)l_battery = 10;
                    l_batt_level.setImageResource(get_battery_id(l_battery,1));
                }
                else{
                    if(l_battery>10)l_battery=10;
                    l_batt_level.setImageResource(get_battery_id(l_battery,0));
                }
                set_battery_txt(l_battery,l_batt_txt);
                if(r_charging){
                    if(r_battery>10)r_battery=10;
                    r_batt_level.setImageResource(get_battery_id(r_battery,1));
                }
                else{
                    if(r_battery>10) r_battery=10;
                    r_batt_level.setImageResource(get_battery_id(r_battery,0));
                }
                set_battery_txt(r_battery,r_batt_txt);
                if(b_charging){
                    if(b_battery>10)b_battery=10;
                    b_batt_level.setImageResource(get_battery_id(b_battery,1));
                }
                else{
                    if(b_battery>10)b_battery=10;
                    b_batt_level.setImageResource(get_battery_id(b_battery,0));
                }
                set_battery_txt(b_battery,b_batt_txt);
                try {
                    if (m_window != null) {
                        m_window.updateViewLayout(m_view, params);
                    }
                }
                catch (Exception e) {
                    Log.e("Podsmaster","badtokenexception");
                }
            }
        }catch(NullPointerException e){
            // Null pointers during drawing are logged with their full stack trace, so the overlay
            // may be left partly updated.
            Log.e("Podsmaster","Null Exception is here");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();
            Log.e("Podsmaster",sStackTrace);
        }
        catch(Exception e1){
            Log.e("Podsmaster","Another error");
        }
    }
    /**
     * Updates only the shared notification with the current levels. The title is the device name,
     * or a fixed default when DeviceInfo has none. The text lists left, right and box with "0%"
     * appended, and the large icon uses the same mean-level thresholds as the overlay.
     */
    private void draw_notification(){
        DeviceInfo airpod_info = DeviceInfo.get_airpod_info();
        String percentage2 = "";

        if (airpod_info.get_box_battery_level() == -1) {
            percentage2 = ("not connected");
        } else {
            percentage2 = ("" + airpod_info.get_box_battery_level() + "0%");
        }
        int curr_level2 = (airpod_info.get_left_battery_level()+airpod_info.get_right_battery_level())/2;
        int batt_type2;
        if(curr_level2 >= 8){
            batt_type2 = R.drawable.noti_large_90;
        }
        else if(curr_level2 >= 4){
            batt_type2 = R.drawable.noti_large_50;
        }
        else if(curr_level2>=1){
            batt_type2 = R.drawable.noti_large_10;
        }
        else{
            batt_type2 = R.drawable.noti_large_100;
        }
        Bitmap icon2 = BitmapFactory.decodeResource(getResources(), batt_type2);
        String device_name2 = DeviceInfo.get_airpod_info().get_devicename();

        if(device_name2 == null){
            device_name2 = "Airpods Pro";
        }
        builder.setContentTitle(device_name2)
                .setContentText("left=" + airpod_info.get_left_battery_level() + "0%, right=" + airpod_info.get_right_battery_level() + "0%, box="+percentage2)
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.noticon)
                .setColor(ContextCompat.getColor(this,R.color.colorAccent))
                .setVibrate(null).setOngoing(true)
                .setOnlyAlertOnce(true).setLargeIcon(icon2)
                .setContentIntent(content_intent).setPriority(NotificationCompat.PRIORITY_LOW);
        nm.notify(NOTI_AIRPODINFO_ID,builder.build());
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Tears down in this order: proxy, scans, banner, overlay, notification, audio service, timer.
     * Scan stopping and the audio-service request each sit in their own try block, so a failure
     * there does not skip the later steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the proxy through m_adapter, which onServiceConnected set together with
        // m_headset.
        if(m_headset != null){
            Log.e("Podsmaster","Profile Proxy destroyed");
            m_adapter.closeProfileProxy(BluetoothProfile.HEADSET, m_headset);
            m_headset = null;
        }

        try {
            if (m_adapter != null && m_adapter.getState() == BluetoothAdapter.STATE_ON && m_adapter.isEnabled()) {
                Log.e("Podsmaster", "Scanning Destroy!");
                // scan_device(false) stops both the battery scan and the ear-spoofing scan.
                scan_device(false);
            }
        }catch(IllegalStateException e){
            Log.e("Podsmaster","Illegal state");
        }catch(Exception e){
            Log.e("Podsmaster","exception");
        }
        Log.e("Podsmaster", "Scanning Destroy!2");

        try {
            if(mAdView!= null){
                mAdView.destroy();
                mAdView = null;
            }
            if (m_window != null) {
                if (m_view != null) {
                    if (m_view.isAttachedToWindow()) {
                        m_window.removeView(m_view);
                        m_view = null;
                    }
                }
                m_window = null;
            }
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                Log.e(TAG, "That's what I want!");
                nm.cancel(NOTI_AIRPODINFO_ID);
                // quit_command=1 asks AirpodAudioService to end as well; on Android O and later it
                // is started as a foreground service.
                Intent serviceIntent = new Intent(getApplicationContext(),AirpodAudioService.class);
                serviceIntent.putExtra("quit_command",1);
                Log.e(TAG,"Remote : Scanning Destroy to call onStartCommand");
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                }
                else{
                    startService(serviceIntent);
                }
                stopForeground(true);
            }catch(Exception e){
                e.printStackTrace();
            }
            // Cancelling the timer keeps any rescan from running after the service is gone.
            if (tt != null) {
                tt.cancel();
                tt = null;
                timer.cancel();
            }

            Log.e("remove", "Scanning onDestroy");
            stopForeground(true);

        }catch(Exception e){
            Log.e("Podsmaster","ScanningService Destroy Exception");
        }
    }

}
