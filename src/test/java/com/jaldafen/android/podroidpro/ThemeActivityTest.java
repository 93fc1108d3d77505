/*
 * Checks that the theme picker stores its code in the airpod_theme preferences and in DeviceInfo,
 * and that the next main screen takes its colour and pictures from that code. settingsEntryFor
 * opens the theme screen the way the settings screen would, with the intent its entry holds.
 */
package com.jaldafen.android.podroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The intent of the settings screen's entry that opens the given activity. */
    static Intent settingsEntryFor(Class<?> activity) {
        // A fully set up settings screen, whose preference tree holds each entry's intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return find(settings.getPreferenceScreen(), activity.getName());
    }

    /**
     * Searches depth first through nested groups. The first entry whose intent names the class
     * wins, and null comes back when none does.
     */
    private static Intent find(PreferenceGroup group, String className) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                Intent found = find((PreferenceGroup) preference, className);
                if (found != null) {
                    return found;
                }
            } else if (preference.getIntent() != null && className.equals(preference.getIntent().getComponent().getClassName())) {
                return preference.getIntent();
            }
        }
        return null;
    }

    @Test
    public void pickedThemeIsStoredAndShownByTheNextMainScreen() {
        // Stored code 3 must show as the red button checked.
        app.getSharedPreferences("airpod_theme", Context.MODE_PRIVATE).edit().putInt("airpod_theme", 3).commit();
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class, settingsEntryFor(ThemeActivity.class)).setup().get();
        assertTrue(activity.red_theme.isChecked());

        // Gold stores code 4, shows the restart toast and closes the picker.
        activity.gold_theme.performClick();
        assertEquals(4, app.getSharedPreferences("airpod_theme", Context.MODE_PRIVATE).getInt("airpod_theme", -1));
        assertEquals(4, DeviceInfo.get_airpod_info().get_theme());
        assertEquals("Theme will adjust after restarting this app:)", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A main screen built afterwards reads code 4 and uses the gold colour and pictures.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getResources().getColor(R.color.pods_gold), ((ColorDrawable) main.textview02.getBackground()).getColor());
        assertEquals(R.drawable.pods_real_gold, shadowOf(main.image_pod.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.box_real_gold, shadowOf(main.image_box.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachButtonStoresItsThemeCode() {
        // The button order white, black, space, red, gold matches codes 0 to 4.
        int[] codes = {0, 1, 2, 3, 4};
        for (int code : codes) {
            ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
            android.widget.RadioButton[] buttons = {activity.white_theme, activity.black_theme, activity.space_theme,
                    activity.red_theme, activity.gold_theme};
            // Cleared so that the click changes the checked button, whatever state the new screen
            // starts in.
            activity.radio_group.clearCheck();
            buttons[code].performClick();
            assertEquals(code, app.getSharedPreferences("airpod_theme", Context.MODE_PRIVATE).getInt("airpod_theme", -1));
        }
    }
}
