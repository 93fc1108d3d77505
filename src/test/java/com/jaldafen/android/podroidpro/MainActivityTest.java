/*
 * Robolectric tests of the main screen: battery figures and colours taken from DeviceInfo, redraws
 * through the static handler, the one-channel test tone, help dialogs, permission prompts and the
 * drawer menu. Views are read through MainActivity's static fields, so assertions always see the
 * activity launched last. Each test starts from TestSupport.reset, which in the first test leaves
 * the levels unknown and so makes a launch start the scanning service.
 */
package com.jaldafen.android.podroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through create, start, resume and visible before it is returned.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int shownResource(ImageView view) {
        // Identifies which drawable resource a view shows, via the id the shadow drawable was
        // created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private int color(int id) {
        // Resolves a colour resource so it can be compared with a TextView's current text colour.
        return app.getResources().getColor(id);
    }

    @Test
    public void mainScreenShowsTheReadingAndStartsTheScanWhenLevelsAreUnknown() {
        // The three levels end up on right, left and case, shown as ten times the value: 8 reads "
        // 80%" on the right pod, 7 reads " 70%" on the left and 5 reads " 50%" on the case.
        DeviceInfo.get_airpod_info().set_airpod_info(8, 7, 5, false, true, true, -60, 1);
        DeviceInfo.get_airpod_info().set_devicename("Buds");
        MainActivity activity = launch();

        // Shown texts start with a space. The charging flags choose the _charging pictures for the
        // left pod and case, and the plain picture for the right.
        assertEquals(" Buds", MainActivity.device_name_text.getText().toString());
        assertEquals(" 70%", MainActivity.leftpod_battery_text.getText().toString());
        // Level 7 shows green and level 5 shows yellow; the next test shows 0 and 3 as red and 6
        // as yellow.
        assertEquals(color(R.color.green), MainActivity.leftpod_battery_text.getCurrentTextColor());
        assertEquals(" 80%", MainActivity.rightpod_battery_text.getText().toString());
        assertEquals(" 50%", MainActivity.box_battery_text.getText().toString());
        assertEquals(color(R.color.yellow), MainActivity.box_battery_text.getCurrentTextColor());
        assertEquals(R.drawable.bat_70_text_charging, shownResource(MainActivity.left_img));
        assertEquals(R.drawable.bat_80_text, shownResource(MainActivity.right_img));
        assertEquals(R.drawable.bat_50_text_charging, shownResource(MainActivity.box_img));
        assertEquals(" On", MainActivity.pod_charging.getText().toString());
        // Remaining time for these levels comes out as " 3 Hours 9 Mins"; the next test gives " 2
        // Hours 42 Mins" for other levels.
        assertEquals(" 3 Hours 9 Mins", MainActivity.airpod_remain_time.getText().toString());
        assertEquals(" 12 Hours 0 Mins", MainActivity.pod_remaining.getText().toString());
        assertEquals(R.drawable.pods_real, shownResource(activity.image_pod));
        assertEquals(color(R.color.pods_white), ((ColorDrawable) activity.textview01.getBackground()).getColor());
        // With levels known, launching starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // After a reset the levels are unknown, so a launch starts AirpodScanningService with
        // timer_command 2.
        TestSupport.reset();
        launch();
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(AirpodScanningService.class.getName(), scan.getComponent().getClassName());
        assertEquals(2, scan.getIntExtra("timer_command", 0));
    }

    @Test
    public void levelsPickTheirColourPictureAndTextAndMessage100Redraws() {
        DeviceInfo info = DeviceInfo.get_airpod_info();
        // A case level of -1 reads " Not Connected" and still uses the bat_0_text picture; a pod
        // level of 0 reads " 00%" in red.
        info.set_airpod_info(3, 0, -1, false, false, false, -60, 1);
        launch();
        assertEquals(" 00%", MainActivity.leftpod_battery_text.getText().toString());
        assertEquals(color(R.color.red), MainActivity.leftpod_battery_text.getCurrentTextColor());
        assertEquals(color(R.color.red), MainActivity.rightpod_battery_text.getCurrentTextColor());
        assertEquals(" Not Connected", MainActivity.box_battery_text.getText().toString());
        assertEquals(R.drawable.bat_0_text, shownResource(MainActivity.left_img));
        assertEquals(R.drawable.bat_0_text, shownResource(MainActivity.box_img));
        // "Off" has no leading space, unlike " On".
        assertEquals("Off", MainActivity.pod_charging.getText().toString());
        assertEquals(" 0 Hours 0 Mins", MainActivity.pod_remaining.getText().toString());

        info.set_airpod_info(10, 6, 9, true, false, false, -50, 1);
        // Message 99 does not redraw: the left pod still reads " 00%" although DeviceInfo now
        // holds 6.
        Message msg = new Message();
        msg.what = 99;
        msg.obj = app;
        MainActivity.mHandler.sendMessage(msg);
        ShadowLooper.idleMainLooper();
        assertEquals(" 00%", MainActivity.leftpod_battery_text.getText().toString());

        // Message 100 redraws from the current DeviceInfo: left 60% in yellow, right 100% in green
        // with the charging picture.
        MainActivity.mHandler.sendMessage(Message.obtain(MainActivity.mHandler, 100, app));
        ShadowLooper.idleMainLooper();
        assertEquals(" 60%", MainActivity.leftpod_battery_text.getText().toString());
        assertEquals(color(R.color.yellow), MainActivity.leftpod_battery_text.getCurrentTextColor());
        assertEquals(" 100%", MainActivity.rightpod_battery_text.getText().toString());
        assertEquals(color(R.color.green), MainActivity.rightpod_battery_text.getCurrentTextColor());
        assertEquals(R.drawable.bat_100_text_charging, shownResource(MainActivity.right_img));
        assertEquals(" 2 Hours 42 Mins", MainActivity.airpod_remain_time.getText().toString());
    }

    @Test
    public void soundButtonsLoopTheToneOnOneChannelUntilTappedAgain() {
        // Lets the tone's MediaPlayer prepare for any source, reporting a 1000 ms duration with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();

        // The right button starts a looping, playing player with left volume 0 and right volume 1,
        // so the tone plays only in the right channel.
        activity.button_right_sound.performClick();
        MediaPlayer player = activity.mp;
        assertNotNull(player);
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(1f, shadowOf(player).getRightVolume(), 0f);
        assertEquals(R.drawable.sound_activate, shownResource(activity.button_right_sound));

        // A second click releases the player, which reaches END, clears mp and restores the sound
        // icon.
        activity.button_right_sound.performClick();
        assertNull(activity.mp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.mipmap.sound_icon, shownResource(activity.button_right_sound));

        // The left button mirrors this with the volumes swapped.
        activity.button_left_sound.performClick();
        assertEquals(1f, shadowOf(activity.mp).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(activity.mp).getRightVolume(), 0f);
        assertEquals(R.drawable.sound_activate, shownResource(activity.button_left_sound));
        activity.button_left_sound.performClick();
        assertNull(activity.mp);
        assertEquals(R.mipmap.sound_icon, shownResource(activity.button_left_sound));

        // Leaving the screen while the tone plays stops it.
        activity.button_right_sound.performClick();
        player = activity.mp;
        // Pausing, stopping and destroying the screen releases a playing tone.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void questionButtonsOpenTheirHelpDialogs() {
        MainActivity activity = launch();

        // The remaining-count question icon opens a dialog with its title and summary strings; the
        // positive button dismisses it.
        activity.icon_question.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.remaining_count_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.remaining_count_summary), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // The case question icon opens the connection dialog, whose positive button reads "OK".
        activity.icon_question_case.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connection_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.connection_summary), shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void firstRunAsksForEachPermissionAndTheBoxesMirrorTheGrants() {
        // A first launch with nothing granted opens the listener settings screen, asks for the
        // overlay permission for result code 1 with a package URI, and requests fine location with
        // code 122.
        MainActivity activity = launch();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        org.robolectric.shadows.ShadowActivity.IntentForResult overlay;
        // Skips other for-result starts until the one with request code 1.
        do {
            overlay = shadowOf(activity).getNextStartedActivityForResult();
        } while (overlay.requestCode != 1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        assertEquals(122, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // All three boxes are unchecked, which matches the denied grants.
        assertFalse(activity.checkbox_gui.isChecked());
        assertFalse(activity.checkbox_bluetooth.isChecked());
        assertFalse(activity.checkbox_audio.isChecked());

        // Started activities are recorded across activities, so clearing them means the final null
        // check sees only the second launch.
        shadowOf(activity).clearNextStartedActivities();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        // With overlay, location and listener access all granted, a new launch checks every box
        // and opens no settings screen.
        activity = launch();
        assertTrue(activity.checkbox_gui.isChecked());
        assertTrue(activity.checkbox_bluetooth.isChecked());
        assertTrue(activity.checkbox_audio.isChecked());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void boxChangesOpenTheMatchingScreenAndTheLocationAnswerIsHandled() {
        // Location is granted up front, so launch sends no location request and the only requests
        // seen come from the clicks and calls below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity).clearNextStartedActivities();

        // Clicking the overlay box opens the overlay screen for result code 1; clicking the audio
        // box opens the listener settings.
        activity.checkbox_gui.performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.checkbox_audio.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // The bluetooth box stays checked, and a toast says the permission can be turned off only
        // in Android's settings.
        activity.checkbox_bluetooth.performClick();
        assertTrue(activity.checkbox_bluetooth.isChecked());
        assertEquals("This permission can disable in android's settings", ShadowToast.getTextOfLatestToast());

        // Clears earlier starts, so the stop and start below come from the permission answer.
        shadowOf(app).clearStartedServices();
        // A granted answer to request 122 stops and restarts AirpodScanningService and keeps the
        // screen open.
        activity.onRequestPermissionsResult(122, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(AirpodScanningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AirpodScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // A denied answer to the same request finishes the activity.
        activity.onRequestPermissionsResult(122, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerMenuOpensSettingsMailAndStoreAndBackClosesItFirst() {
        MainActivity activity = launch();
        shadowOf(activity).clearNextStartedActivities();
        // With activity checking on, each start below needs a matching resolve info, which the
        // test registers before the menu action.
        shadowOf(app).checkActivities(true);

        // The settings item opens SettingsActivity.
        activity.nv.getMenu().performIdentifierAction(R.id.option_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Model and version set here must appear in the mail body.
        DeviceInfo.get_airpod_info().set_model("Maker Phone");
        DeviceInfo.get_airpod_info().set_version("1.0");
        // Registers a handler for ACTION_SEND with type "plain/text", the type the mail intent has
        // to carry to resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), resolveInfo("mail"));
        activity.nv.getMenu().performIdentifierAction(R.id.option_question, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.contact_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("MODEL : Maker Phone"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("VERSION : 1.0"));

        // With only the web URI resolvable, evaluate opens the Play page in a browser; once the
        // market URI resolves too, evaluate opens that instead.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("browser"));
        activity.nv.getMenu().performIdentifierAction(R.id.option_evaluate, 0);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("store"));
        activity.nv.getMenu().performIdentifierAction(R.id.option_evaluate, 0);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        DrawerLayout drawer = activity.drawer_layout;
        // The home item opens the drawer. Back then closes it without finishing, two more home
        // presses open and close it again, and back with the drawer closed finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a resolve info for an activity "Main" in package "com.example." plus the given name,
     * enough for a checked start to resolve.
     */
    private static android.content.pm.ResolveInfo resolveInfo(String name) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        return info;
    }

    /** The drawer's slide advances only as it is drawn: lay it out and draw until it settles. */
    private static void settle(DrawerLayout drawer) {
        // Twenty rounds of 50 ms give one second of main-looper time, and computeScroll after each
        // round moves the drawer's slide forward.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }
}
