/*
 * Robolectric tests of the pro purchase screen and of how the stored pro flag changes the other
 * screens. setUp binds the Play billing service intent to an InAppBillingStandIn instance, so
 * GetProActivity's store calls go to that object. Outcomes are read from the
 * airpod_get_pro_version preference: -1 means never set, 0 means lite after a failed purchase, and
 * 1 means pro. The button's text and background follow that flag.
 */
package com.jaldafen.android.podroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProModeTest {
    private Application app;
    /**
     * The preferences TestSupport returns, where the activity stores the pro flag.
     */
    private SharedPreferences settings;
    private InAppBillingStandIn billing;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        settings = TestSupport.settings();
        billing = new InAppBillingStandIn(app);
        // Any bind to this action in the store's package connects to the billing object, so no
        // real store is needed.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** Opens the screen from the settings entry and answers the warning with OK. */
    private GetProActivity openAndConfirm() {
        GetProActivity activity = Robolectric.buildActivity(GetProActivity.class,
                ThemeActivityTest.settingsEntryFor(GetProActivity.class)).setup().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_before_buying_title), shadowOf(warning).getTitle().toString());
        // Confirming the warning starts the purchase check, and its posted work runs on the idle
        // that follows.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void assertButton(GetProActivity activity, int text, int background, int proFlag) {
        assertEquals(app.getString(text), activity.pro_button.getText().toString());
        assertEquals(background, shadowOf(activity.pro_button.getBackground()).getCreatedFromResId());
        assertEquals(proFlag, settings.getInt("airpod_get_pro_version", -1));
    }

    @Test
    public void unpaidStoreAsksToBuyAndAPurchaseResultActivatesPro() {
        GetProActivity activity = openAndConfirm();
        // With nothing owned, the activity launches a buy intent sender with request code 1001;
        // the button reads inactivate and the flag is still -1.
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, buy.requestCode);
        assertNotNull(buy.intentSender);
        assertEquals(app.getString(R.string.inactivate), activity.pro_button.getText().toString());
        assertEquals(-1, settings.getInt("airpod_get_pro_version", -1));

        // A RESULT_OK carrying JSON purchase data for "proad" shows "bought complete", switches
        // the button to activate and stores flag 1.
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"proad\",\"purchaseToken\":\"t\"}"));
        assertEquals("bought complete", ShadowToast.getTextOfLatestToast());
        assertButton(activity, R.string.activate, R.drawable.rounded_activate, 1);
    }

    @Test
    public void badPurchaseDataStaysLite() {
        GetProActivity activity = openAndConfirm();
        // Purchase data that is not JSON, or a null result intent, shows "bought failed" and
        // stores flag 0.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals("bought failed", ShadowToast.getTextOfLatestToast());
        assertButton(activity, R.string.inactivate, R.drawable.rounded_inactivate, 0);

        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("bought failed", ShadowToast.getTextOfLatestToast());
        assertButton(activity, R.string.inactivate, R.drawable.rounded_inactivate, 0);

        // A cancelled result leaves the flag at 0, even when its data names the product.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"proad\"}"));
        assertEquals(0, settings.getInt("airpod_get_pro_version", -1));
    }

    @Test
    public void anOwnedPurchaseActivatesProWithoutBuying() {
        // With "proad" already owned, opening the screen shows "already bought" and stores flag 1
        // without any buy request.
        billing.own("proad");
        GetProActivity activity = openAndConfirm();
        assertEquals("already bought", ShadowToast.getTextOfLatestToast());
        assertButton(activity, R.string.activate, R.drawable.rounded_activate, 1);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // A plain launch, without the settings entry intent, also shows the activated button.
        GetProActivity reopened = Robolectric.buildActivity(GetProActivity.class).setup().get();
        assertButton(reopened, R.string.activate, R.drawable.rounded_activate, 1);
    }

    @Test
    public void liteModeLoadsBannersAndProShowsNone() {
        // Clearing the log means logged() only sees this launch's messages.
        ShadowLog.clear();
        MainActivity lite = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // In lite mode the main screen has an ad view, logs that an ad loaded, and the battery box
        // preference is disabled.
        assertNotNull(lite.mAdView);
        assertTrue(TestSupport.logged("AD was LOADED"));
        assertFalse(Robolectric.buildActivity(SettingsActivity.class).setup().get().battery_box_preference.isEnabled());

        // With flag 1 stored, the main screen has no ad view and logs no ad, and the battery box
        // preference is enabled.
        settings.edit().putInt("airpod_get_pro_version", 1).commit();
        ShadowLog.clear();
        MainActivity pro = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(pro.mAdView);
        assertFalse(TestSupport.logged("AD was LOADED"));
        assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().battery_box_preference.isEnabled());
    }
}
