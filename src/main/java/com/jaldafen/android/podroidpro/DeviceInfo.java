/*
 * Holds the app's single shared record of earbud state: battery levels, charging flags, signal
 * strength, candidate addresses, gesture action codes, preference flags and the overlay view.
 * Other code reaches the one instance through get_airpod_info and reads or writes fields through
 * plain getters and setters, with no locking. set_airpod_info and equal let callers store a
 * battery reading and test whether a new reading differs from it. It also offers helpers that test
 * a Bluetooth device's service UUIDs and look for specific running services by class name.
 */
package com.jaldafen.android.podroidpro;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;

public class DeviceInfo {
    /**
     * The private constructor leaves airpod_info, created below, as the only instance.
     */
    private DeviceInfo(){}

    private String version = "";
    private String model = "";
    /**
     * The confirmed address, plus two candidate addresses that are stored and returned without
     * being interpreted here.
     */
    private String address;
    private String address_candi;
    private String address_candi2;
    private int period_flag = 0;
    private int battery_check_flag = 0;

    /**
     * Gesture action codes read by CustomTouchAction: a negative code disables the gesture, and 0
     * to 7 pick an action. Fields with no initializer also start at 0.
     */
    private int quad_tab_event = 0;
    private int double_tab_event;
    private int triple_tab_event;
    private int hexa_tab_event = 0;

    private int advanced_left_double_event;
    private int advanced_left_quad_event;
    private int advanced_right_double_event;
    private int advanced_right_quad_event;

    private int is_location;
    private int is_battery_notification_event;
    private int is_battery_box_event;
    private int is_ear_spoofing;
    private int theme;

    private int is_pro_version;

    /**
     * Stays -1 until set_is_audio_release is called.
     */
    private int is_audio_release = -1;

    /**
     * Battery levels stay -1 until the first set_airpod_info call.
     */
    private int right_battery_level = -1;
    private int left_battery_level = -1;
    private int box_battery_level = -1;

    private boolean right_charging = false;
    private boolean left_charging = false;
    private boolean box_charging = false;

    /**
     * Package-private display name, starting as "Airpods" until set_devicename replaces it.
     */
    String devicename = "Airpods";
    /**
     * Starts at -255 until a reading arrives through set_airpod_info or set_rssi.
     */
    private int rssi = -255;

    //pod view layout reference
    private WindowManager pod_window_manager;
    /**
     * Overlay view and its window manager, stored together by set_view so the same view can later
     * be updated or removed with that manager.
     */
    private View pod_view;

    public int get_is_audio_release(){
        return is_audio_release;
    }

    public void set_is_audio_release(int val){
        is_audio_release = val;
    }

    public int get_right_battery_level(){
        return right_battery_level;
    }
    public int get_left_battery_level(){
        return left_battery_level;
    }
    public int get_box_battery_level(){
        return box_battery_level;
    }
    public int get_rssi(){
        return rssi;
    }

    public String get_devicename(){
        return devicename;
    }


    public void set_view(View _pod_view, WindowManager _pod_window_manager){
        pod_view = _pod_view;
        pod_window_manager = _pod_window_manager;
    }

    public View get_view(){
        return pod_view;
    }

    public WindowManager get_window_manager(){
        return pod_window_manager;
    }

    public boolean get_right_is_charging(){
        return right_charging;
    }

    public boolean get_left_is_charging(){
        return left_charging;
    }

    public boolean get_box_is_charging(){
        return box_charging;
    }
    public void set_devicename(String name){
        devicename = name;
    }

    /**
     * The box charging flag is always overwritten, even when the box level is kept. For example,
     * with device_filter 0, box level 80 and box charging true, the stored box level keeps its old
     * value while box_charging becomes true.
     */
    public void set_airpod_info(int right_battery_level,int left_battery_level,int box_battery_level,
                                boolean right_charging, boolean left_charging, boolean box_charging, int rssi,
                                int device_filter){
        this.right_battery_level = right_battery_level;
        this.left_battery_level = left_battery_level;

        // the box battery level is only updated when device_filter is 1
        if(device_filter == 1)
            this.box_battery_level = box_battery_level;

        this.right_charging = right_charging;
        this.left_charging = left_charging;
        this.box_charging = box_charging;

        this.rssi = rssi;
    }


    public void set_advanced_left_quad_event(int val){
        advanced_left_quad_event = val;
    }
    public void set_advanced_right_quad_event(int val){
        advanced_right_quad_event = val;
    }
    public int get_advanced_left_quad_event(){
        return advanced_left_quad_event;
    }
    public int get_advanced_right_quad_event(){
        return advanced_right_quad_event;
    }

    public void set_advanced_right_double_event(int val){
        advanced_right_double_event = val;
    }
    public void set_advanced_left_double_event(int val){
        advanced_left_double_event = val;
    }
    public int get_advanced_right_double_event(){
        return advanced_right_double_event;
    }
    public int get_advanced_left_double_event(){
        return advanced_left_double_event;
    }

    public void set_airpod_address(String addr){
        address = addr;
    }
    public String get_airpod_address(){
        return address;
    }

    public void set_version(String _version){
        this.version = _version;
    }

    public String get_version() {
        return version;
    }

    public void set_model(String _model){
        this.model = _model;
    }

    public String get_model() {
        return model;
    }

    public void set_airpod_address_candi(String addr){
        address_candi = addr;
    }
    public String get_airpod_address_candi(){
        return address_candi;
    }
    public void set_airpod_address_candi2(String addr){
        address_candi2 = addr;
    }
    public String get_airpod_address_candi2(){
        return address_candi2;
    }

    public int get_quad_tab_event(){
        return quad_tab_event;
    }
    public int get_hexa_tab_event(){
        return hexa_tab_event;
    }
    public void set_quad_tab_event(int _quad)   {
        quad_tab_event = _quad;
    }
    public void set_hexa_tab_event(int _hexa)   {
        hexa_tab_event = _hexa;
    }

    public int get_double_tab_event(){
        return double_tab_event;
    }
    public void set_double_tab_event(int _double) {
        double_tab_event = _double;
    }
    public int get_triple_tab_event(){
        return triple_tab_event;
    }
    public void set_location_mode(int _event)   {
        is_location = _event;
    }
    public int get_location_mode()   {
        return is_location;
    }
    public void set_triple_tab_event(int _triple)   {
        triple_tab_event = _triple;
    }
    public void set_ear_spoofing(int _spoofing)   {
        is_ear_spoofing = _spoofing;
    }
    public int get_ear_spoofing()   {
        return is_ear_spoofing;
    }
    public int get_battery_box_event()   {
        return is_battery_box_event;
    }
    public void set_battery_box_event(int _event)   {
        is_battery_box_event = _event;
    }
    public int get_battery_notification_event()   {
        return is_battery_notification_event;
    }
    public void set_battery_notification_event(int _event)   {
        is_battery_notification_event = _event;
    }
    public int get_theme() { return theme;}
    public void set_theme(int theme) {this.theme = theme;}
    public int get_is_pro_version() { return is_pro_version;}
    public void set_is_pro_version(int val) {is_pro_version = val;}


    public void set_rssi(int rssi) {
        this.rssi = rssi;
    }
    /**
     * Written only by set_disconnected_time; no getter for it appears in this class.
     */
    long time;
    public void set_disconnected_time(long time){
        this.time = time;
    }

    /**
     * True only when all six values match exactly. Levels start at -1, so the first real reading
     * compares unequal. After a set_airpod_info call whose device_filter was not 1, the stored box
     * level may be an older one.
     */
    public boolean equal(int right, int left, int box, boolean right_charge, boolean left_charge, boolean box_charge){
        return right_battery_level == right
                && left_battery_level == left
                && box_battery_level == box
                && right_charging == right_charge
                && left_charging == left_charge
                && box_charging == box_charge;
    }


    public void set_period_flag(int _flag){
        period_flag = _flag;
    }
    public int get_period_flag(){
        return period_flag;
    }
    public void set_battery_check_flag(int _flag){
        battery_check_flag = _flag;
    }
    public int get_battery_check_flag(){
        return battery_check_flag;
    }
    /**
     * Created eagerly when the class loads. volatile makes the reference visible across threads,
     * but the fields inside are plain and unsynchronized.
     */
    private static volatile DeviceInfo airpod_info = new DeviceInfo();
    public static DeviceInfo get_airpod_info(){
        return airpod_info;
    }

    /**
     * Builds a new set of two service UUIDs on every call, used as the match list for
     * device_is_airpod.
     */
    private static Set<ParcelUuid> podsHash() {
        final Set<ParcelUuid> pods = new HashSet<>();
        pods.add(ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"));
        pods.add(ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74"));
        return pods;
    }

    /**
     * Returns 1 as soon as any advertised UUID is in the set. It returns 0 for a null device, a
     * null UUID array (for example, before service discovery has run) or no match. Each UUID
     * checked is logged.
     */
    public int device_is_airpod(BluetoothDevice device) {
        if (device != null) {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                final int count = uuids.length;
                Set<ParcelUuid> auds = podsHash();
                for (int i = 0; i < count; i++) {
                    Log.e("PODPRO", uuids[i].toString());
                    if (auds.contains(uuids[i])) {
                        // Found AirPods
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Scans up to 200 running services for one fully qualified class name. On recent Android
     * versions, getRunningServices reports only the caller's own services, so services of other
     * packages are not listed.
     */
    public boolean getLocationServiceRunning(Context _context) {
        ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(200)) {
            Log.e("Podsmaster", "Runing info = " + service.service.getClassName());
            if ("org.android.kunulee.podsmaster.AirpodLocationBasedScanningService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as above, looking for this package's AirpodAudioService.
     */
    public boolean getAudioServiceRunning(Context _context) {
        ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(200)) {
            Log.e("Podsmaster", "Runing info = " + service.service.getClassName());
            if ("com.jaldafen.android.podroidpro.AirpodAudioService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
