/*
 * Main screen that shows battery levels, charging state and estimated time left for a pair of
 * earbuds and their case, all read from the shared DeviceInfo object. onCreate binds the views
 * into static fields, applies the saved colour theme and asks for overlay, location and
 * notification-listener access. It then either draws the stored state or starts
 * AirpodScanningService when either earbud level is still -1. The static draw_main_activity and
 * its helpers need no instance and write into those static views, so they work only after onCreate
 * has bound them. Three checkboxes mirror the three grants on each resume and open the matching
 * setting when the user toggles them.
 */
package com.jaldafen.android.podroidpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    public final static String TAG = "MainActivity";

    private ActionBarDrawerToggle toggle;

    /**
     * Static so draw_main_activity, which is static and also reached through mHandler, can update
     * them without an activity reference; each onCreate rebinds them to the newest instance's
     * views.
     */
    static ImageView left_img,right_img,box_img;
    static TextView leftpod_battery_text,rightpod_battery_text,box_battery_text;
    static TextView device_name_text,airpod_remain_time,pod_charging,pod_remaining,distance_text;

    /**
     * Must match the request code passed to requestPermissions in requestLocationPermission, or
     * onRequestPermissionsResult falls to its default branch.
     */
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 122;
    public final static int PODS_MASTER_MAIN = 1;

    ImageButton button_left_sound, button_right_sound, icon_question,icon_question_case,button_battery_refresh;

    /**
     * One player shared by both find-sound buttons; null means no sound is playing, and any press
     * while it is non-null stops it.
     */
    MediaPlayer mp = null;
    ImageView image_pod,image_box;
    TextView textview01,textview02,textview03;
    DrawerLayout drawer_layout;
    NavigationView nv;

    /**
     * Set to the most recent instance near the end of onCreate.
     */
    public static Activity _Main_Activity;
    SharedPreferences sf;
    /**
     * True while onResume sets the checkboxes from the real grant state, so onCheckedChanged
     * ignores those changes and does not open settings screens on every resume.
     */
    static public boolean first_boot = true;

    AdView mAdView = null;


    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class; it is
     * static so code without an activity reference can post to it.
     */
    static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 100 must carry a Context in obj; the screen is redrawn from the DeviceInfo
            // singleton, not from the message itself.
            if (msg.what == 100) {
                Context context = (Context)msg.obj;
                draw_main_activity(DeviceInfo.get_airpod_info(),context);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A missing pro flag reads as 0, which is treated as the lite version with ads.
        sf = getSharedPreferences(String.format(getString(R.string.airpod_settings_file)), Context.MODE_PRIVATE);
        int pro_version = sf.getInt(String.format(getString(R.string.airpod_get_pro_version)),0);

        // Version name and device model are stored in DeviceInfo so the contact mail body can
        // include them.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            DeviceInfo.get_airpod_info().set_version(version);
            String device = getDeviceName();
            DeviceInfo.get_airpod_info().set_model(device);
            Log.e(TAG,"version = "+version+", device = "+device);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        DeviceInfo.get_airpod_info().set_is_pro_version(pro_version);

        if (pro_version == 0) {
            Log.e(TAG,"[LITE VERSION ACTIVATE]");
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

            if (DeviceInfo.get_airpod_info().get_is_pro_version() == 0) {
                mAdView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);

                // The listener only logs load success or the failure code; a failed ad leaves the
                // rest of the screen unaffected.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.e(TAG,"AD was LOADED");
                        super.onAdLoaded();
                    }
                    @Override
                    public void onAdFailedToLoad(int i) {
                        Log.e(TAG,"Loading AD was Failed = "+i);
                        super.onAdFailedToLoad(i);
                    }
                });
            }
        } else {
            Log.e(TAG,"[PRO VERSION ACTIVATE]");
        }

        left_img = findViewById(R.id.main_leftpod_battery);
        right_img = findViewById(R.id.main_rightpod_battery);
        box_img = findViewById(R.id.main_box_battery);
        leftpod_battery_text = findViewById(R.id.main_left_level_text);
        rightpod_battery_text = findViewById(R.id.main_right_level_text);
        box_battery_text = findViewById(R.id.main_box_level_text);

        device_name_text = findViewById(R.id.txt_device_name);
        airpod_remain_time = findViewById(R.id.txt_remain_time);

        pod_charging = findViewById(R.id.txt_pod_charging);
        pod_remaining = findViewById(R.id.txt_pod_remaining);

        button_left_sound = findViewById(R.id.btn_leftsound);
        button_right_sound = findViewById(R.id.btn_rightsound);

        // Runs after the battery views are bound and before drawing, and binds the theme views
        // itself.
        adjust_theme();

        // Each of the three calls may open a system screen or dialog, so several can stack on
        // first launch.
        check_permission();
        requestLocationPermission();
        notificationAccessPermission();
        _Main_Activity = this;

        //네비게이션 옵션 구현부 생성.
        drawer_layout = findViewById(R.id.drawer_layout);
        // The toggle drives the drawer from the action bar; onOptionsItemSelected must forward
        // clicks to it for the menu icon to work.
        toggle = new ActionBarDrawerToggle(this, drawer_layout, R.string.about, R.string.double_tab_inner_expression);
        drawer_layout.addDrawerListener(toggle);
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nv = findViewById(R.id.navigationView);
        nv.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.option_settings:
                        Intent intent2 = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent2);
                        break;

                    // Builds a send intent with the fixed contact address, a subject from
                    // resources and a body holding the model and version stored earlier in
                    // onCreate.
                    case R.id.option_question:
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");

                        String[] emailAddr = {"contact@mail.example"};
                        String content = getString(R.string.contact_subject)+"\n MODEL : "+DeviceInfo.get_airpod_info().get_model()+"\n VERSION : "+DeviceInfo.get_airpod_info().get_version();
                        Log.e(TAG,"content = "+content);
                        i.putExtra(Intent.EXTRA_EMAIL, emailAddr);
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_title));
                        i.putExtra(Intent.EXTRA_TEXT, content);
                        startActivity(i);
                        break;

                    // Tries the store app's market scheme first and falls back to the store web
                    // page when no app handles that scheme.
                    case R.id.option_evaluate:
                        final String appPackageName = getPackageName();
                        try {
                            startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        break;

                }
                // Returning true marks the item as handled for every menu entry, including ids not
                // listed above.
                return true;
            }
        });

        DeviceInfo device_info = DeviceInfo.get_airpod_info();
        int left = device_info.get_left_battery_level();
        int right = device_info.get_right_battery_level();
        device_info.get_box_battery_level();
        Log.e(TAG,"left = "+(left)+"right="+(right));
        // -1 means no level is known yet, so the scanning service is started and the screen is
        // drawn later; otherwise stored values are drawn at once.
        if ((left == -1) || (right == -1)) {
            Intent service_intent = new Intent(this, AirpodScanningService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The timer_command extra of 2 is added only on Android 8.0 and later, where the
                // service is started in the foreground.
                service_intent.putExtra("timer_command", 2);
                startForegroundService(service_intent);
            } else {
                startService(service_intent);
            }

        } else
            draw_main_activity(device_info,getApplicationContext());

        // setVolume(0, 1) mutes the left channel so the sound plays only from the right side;
        // pressing either button while a sound plays stops it instead of switching sides.
        button_right_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mp == null) {
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.find_sound);
                    mp.setLooping(true);
                    mp.setVolume(0, 1);
                    mp.start();
                    button_right_sound.setImageResource(R.drawable.sound_activate);
                } else {
                    // Both icons are reset because the active sound may have been started by the
                    // other button.
                    button_right_sound.setImageResource(R.mipmap.sound_icon);
                    button_left_sound.setImageResource(R.mipmap.sound_icon);
                    mp.release();
                    mp = null;
                }
            }
        });
        // Mirror of the right button with setVolume(1, 0), so only the left channel plays.
        button_left_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mp == null) {
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.find_sound);
                    mp.setLooping(true);
                    mp.setVolume(1, 0);
                    mp.start();
                    button_left_sound.setImageResource(R.drawable.sound_activate);
                } else {
                    mp.release();
                    mp = null;
                    button_left_sound.setImageResource(R.mipmap.sound_icon);
                    button_right_sound.setImageResource(R.mipmap.sound_icon);
                }
            }
        });

        icon_question = findViewById(R.id.btn_question);
        icon_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Information-only dialog; the OK handler is empty and the default behaviour
                // closes it.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.remaining_count_title))
                        .setMessage(getString(R.string.remaining_count_summary))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        icon_question_case = findViewById(R.id.btn_connection_question);
        icon_question_case.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.connection_title))
                        .setMessage(getString(R.string.connection_summary))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        checkbox_gui = findViewById(R.id.checkbox);
        checkbox_bluetooth = findViewById(R.id.checkbox2);
        checkbox_audio = findViewById(R.id.checkbox3);
        // The activity itself is the listener for all three boxes and tells them apart by view id
        // in onCheckedChanged.
        checkbox_gui.setOnCheckedChangeListener(this);
        checkbox_bluetooth.setOnCheckedChangeListener(this);
        checkbox_audio.setOnCheckedChangeListener(this);

        Log.e(TAG,"onCreate");

    }
    /**
     * Declared after onCreate but bound in it; onResume relies on them being non-null.
     */
    CheckBox checkbox_gui,checkbox_bluetooth,checkbox_audio;


    @Override
    protected void onResume() {
        super.onResume();

        try {
            Log.e(TAG,"onResume");
            // first_boot wraps the three check_box calls so the programmatic setChecked calls do
            // not trigger settings screens.
            first_boot = true;
            check_box(checkbox_gui,0);
            check_box(checkbox_bluetooth,1);
            check_box(checkbox_audio,2);
            first_boot = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A looping find sound would outlive the screen that stops it.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * Colours the three text boxes and picks the earbud and case images for the theme index saved
     * by the settings screen.
     */
    private void adjust_theme() {

        // The preference file name and key come from the same string resource; a missing value
        // gives theme 0.
        SharedPreferences sf = getSharedPreferences(String.format(getString(R.string.airpod_theme)), Context.MODE_PRIVATE);
        int theme = sf.getInt(String.format(getString(R.string.airpod_theme)), 0);
        int id,id2;
        int color = 0;

        image_pod = findViewById(R.id.image_airpod);
        image_box = findViewById(R.id.image_box);
        textview01 = findViewById(R.id.txt_box01);
        textview02 = findViewById(R.id.txt_box02);
        textview03 = findViewById(R.id.txt_box03);

        // Themes 0 to 4 each pick a colour and a pair of drawables looked up by name; any other
        // index gives colour 0 and resource id 0.
        switch (theme) {
            case 0:
                color = getResources().getColor(R.color.pods_white);
                id = getResources().getIdentifier("pods_real", "drawable", getPackageName());
                id2 = getResources().getIdentifier("box_real", "drawable", getPackageName());
                break;
            case 1:
                color = getResources().getColor(R.color.pods_black);
                id = getResources().getIdentifier("pods_real_black", "drawable", getPackageName());
                id2 = getResources().getIdentifier("box_real_black", "drawable", getPackageName());
                break;
            case 2:
                color = getResources().getColor(R.color.pods_sg);
                id = getResources().getIdentifier("pods_real_sg", "drawable", getPackageName());
                id2 = getResources().getIdentifier("box_real_sg", "drawable", getPackageName());
                break;
            case 3:
                color = getResources().getColor(R.color.pods_red);
                id = getResources().getIdentifier("pods_real_red", "drawable", getPackageName());
                id2 = getResources().getIdentifier("box_real_red", "drawable", getPackageName());
                break;
            case 4:
                color = getResources().getColor(R.color.pods_gold);
                id = getResources().getIdentifier("pods_real_gold", "drawable", getPackageName());
                id2 = getResources().getIdentifier("box_real_gold", "drawable", getPackageName());
                break;
            default:
                color = 0;
                id = 0;
                id2 = 0;
                break;
        }

        textview01.setBackgroundColor(color);
        textview02.setBackgroundColor(color);
        textview03.setBackgroundColor(color);

        // Loading full-size drawables can throw OutOfMemoryError, which the fallback below handles
        // by decoding smaller bitmaps.
        try{
            image_pod.setImageResource(id);
            image_box.setImageResource(id2);
        } catch (OutOfMemoryError oom) {
            // Fall back to downsampled bitmaps when memory is low
            BitmapFactory.Options m_option = new BitmapFactory.Options();
            // A sample size of 10 keeps every tenth pixel in each direction, so a 1000 by 800
            // image decodes at 100 by 80, about one hundredth of the memory.
            m_option.inSampleSize = 10;
            Bitmap box_bitmap = BitmapFactory.decodeResource(getResources(), id2, m_option);
            image_box.setImageBitmap(box_bitmap);

            Bitmap pod_bitmap = BitmapFactory.decodeResource(getResources(), id, m_option);
            image_pod.setImageBitmap(pod_bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * cmd 0 reflects overlay permission, 1 fine location and 2 notification-listener access; any
     * other value leaves the box unchanged.
     */
    void check_box(CheckBox box,int cmd) {
        if (cmd == 0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this))
                    box.setChecked(true);
                else
                    box.setChecked(false);
            } else
                box.setChecked(true);

        }
        else if (cmd == 1)
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                box.setChecked(true);
            } else {
                box.setChecked(false);
            }
        else if (cmd == 2) {
            if (isNotiPermissionAllowed()) {
                box.setChecked(true);
            } else {
                box.setChecked(false);
            }
        }
    }

    /**
     * Reads all levels and charging flags from device_info and writes them into the static views;
     * any exception, including views not yet bound, is caught and only printed.
     */
    public static void draw_main_activity(DeviceInfo device_info,Context context) {
        try{
            int left = device_info.get_left_battery_level();
            int right = device_info.get_right_battery_level();
            int box = device_info.get_box_battery_level();
            boolean left_is_charging = device_info.get_left_is_charging();
            boolean right_is_charging = device_info.get_right_is_charging();
            boolean box_is_charging = device_info.get_box_is_charging();
            String device_name = device_info.get_devicename();

            set_image(left,left_is_charging,left_img,context);
            set_image(right,right_is_charging,right_img,context);
            set_image(box,box_is_charging,box_img,context);

            device_name_text.setText(" "+device_name);

            set_text_level(leftpod_battery_text,left,context);
            set_text_level(rightpod_battery_text,right,context);
            set_text_level(box_battery_text,box,context);


            String is_charging;
            // The charging label reflects only the case's charging flag and gets a leading space
            // only when on.
            if (device_info.get_box_is_charging()) {
                is_charging = "On";
                is_charging = " " + is_charging;

            } else {
                is_charging = "Off";
            }
            pod_charging.setText(is_charging);

            // Only the left earbud's level drives the earbud time estimate.
            calc_remain_time(left,airpod_remain_time,box,pod_remaining);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Levels are in tenths (0 to 10) and -1 counts as 0, giving 27 minutes of listening per tenth
     * for the earbuds and 144 minutes per tenth for the case.
     */
    public static void calc_remain_time(int pods,TextView tt,int box,TextView tt2) {
        String formattedString;
        int percent_per_level = 10;
        if (pods == -1)
            pods = 0;
        if (box == -1)
            box = 0;

        // Example: level 5 gives 5 * 10 * 2.7 = 135 minutes, shown as " 2 Hours 15 Mins".
        double pods_remain = pods*percent_per_level*2.7;
        formattedString = " "+(int)(pods_remain/60)+ " Hours " +(int)(pods_remain%60)+ " Mins";
        tt.setText(formattedString);

        // Example: level 10 gives 10 * 10 * 14.4 = 1440 minutes, shown as " 24 Hours 0 Mins".
        double box_remain = box*percent_per_level*14.4;
        formattedString = " "+(int)(box_remain/60)+ " Hours " +(int)(box_remain%60)+ " Mins";
        tt2.setText(formattedString);
    }

    /**
     * Level -1 shows "Not Connected" and returns before any colour change, so the text keeps its
     * previous colour.
     */
    public static void set_text_level(TextView tt,int level,Context context) {
        // 0 ~ 3 빨간색
        // 4 ~ 6 노란색
        // 7 ~ 10 초록색
        String formattedString;
        if (level == -1) {
            formattedString = " "+"Not Connected";
            tt.setText(formattedString);
            return;
        } else if (0 <= level && level <= 3) {
            tt.setTextColor(context.getResources().getColor(R.color.red));
        } else if (4 <= level && level <= 6 ) {
            tt.setTextColor(context.getResources().getColor(R.color.yellow));
        } else if (7 <= level && level <= 10) {
            tt.setTextColor(context.getResources().getColor(R.color.green));
        }

        // Appending "0%" turns the tenths value into a percentage, so level 7 shows " 70%".
        formattedString = " "+Integer.toString(level)+"0%";
        tt.setText(formattedString);
    }

    /**
     * Builds a drawable name from the level and charging flag, for example level 7 while charging
     * gives "bat_70_text_charging", and -1 or 0 gives "bat_0_text".
     */
    public static void set_image(int level,boolean charging,ImageView img,Context context) {

        String level_result = "bat_";
        if (level == -1)
            level_result += "0";
        else {
            if (level == 0)
                level_result += "0";
            else
                level_result += Integer.toString(level)+"0";
        }
        level_result += "_text";
        if (charging)
            level_result += "_charging";

        Log.e(TAG,"level_result = "+level_result);

        // getIdentifier returns 0 when no drawable has that name, for example for a level outside
        // 0 to 10.
        int id = context.getResources().getIdentifier(level_result, "drawable", context.getPackageName());
        Log.e(TAG,"id="+id);
        img.setImageResource(id);

    }

    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START);
        }
        else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                    // Location is seeded as granted, so a result array that omits it counts as a
                    // grant; real results overwrite the seed.
                    Map<String, Integer> perms = new HashMap<>();
                    // Initial
                    perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                    // Fill with results
                    Log.e(TAG,"DDD");
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Check for ACCESS_FINE_LOCATION
                    if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    } else {
                        // On a grant the scanning service is stopped and started again.
                        Intent intent = new Intent(getApplicationContext(), AirpodScanningService.class);
                        stopService(intent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        }else {
                            startService(intent);
                        }

                    }
                }
                break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the permission to the list when it is not yet granted, and returns false only when it
     * is missing and no rationale should be shown.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * Access counts as allowed when this package is in the system's set of enabled
     * notification-listener packages; null entries are skipped.
     */
    private boolean isNotiPermissionAllowed() {
        Set<String> notifiListenerSet = NotificationManagerCompat.getEnabledListenerPackages(this);
        String myPackageName = getPackageName();

        for (String packageName : notifiListenerSet) {
            if (packageName == null)
                continue;

            if (packageName.equals(myPackageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the system notification-access screen whenever access is missing, which happens on
     * every onCreate until the user grants it.
     */
    private void notificationAccessPermission() {
        if (!isNotiPermissionAllowed()) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(intent);
        }
    }
    /**
     * Requests fine location only when it is not yet granted; both branches send the same request
     * with the same request code.
     */
    private void requestLocationPermission() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Show Location");


        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = "App need access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);

                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

        }
    }

    /**
     * Only Android 6.0 and later need the overlay grant; the settings screen is opened with
     * request code 1, which onActivityResult handles.
     */
    private void check_permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1);
            }
        }
    }
    /**
     * For request code 1 the overlay state is read again, but the visible checkbox is updated by
     * onResume rather than here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Settings.canDrawOverlays(this);
                }
                break;
        }
    }

    /**
     * Avoids repeating the maker, for example manufacturer "acme" with model "acme X1" gives "Acme
     * X1", while model "X1" gives "Acme X1" through the second branch.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter after the start or after any whitespace and leaves every other
     * character as is; null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // capitalizeNext stays true over non-letters, so in "-abc" the first letter a is the
            // one capitalised.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Ignored while first_boot is true, so only user taps reach these branches.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        if (first_boot == false){
            if (compoundButton.getId() == R.id.checkbox){
                Log.e(TAG,"gui permission change to"+b);
                // The overlay settings screen opens for both checking and unchecking; onResume
                // then resets the box to the real state.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1);
            } else if (compoundButton.getId() == R.id.checkbox2) {
                // Setting the box back to checked fires this listener again with b true, which
                // calls requestLocationPermission; that asks only if location is still missing.
                if (b == false) {
                    Toast.makeText(getApplication(),"This permission can disable in android's settings",Toast.LENGTH_LONG).show();
                    compoundButton.setChecked(true);
                } else {
                    requestLocationPermission();
                }
            } else if (compoundButton.getId() == R.id.checkbox3) {
                Log.e(TAG,"audio permission change to"+b);
                // Notification access can only be changed in the system screen, so any toggle
                // opens it.
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
            }
        }
    }
}
