/*
 * Lets the user pick one of five themes with radio buttons and stores the pick as an index from 0
 * to 4 (white, black, space gray, red, gold) in a private preferences file. On opening, the button
 * matching the stored index is preselected. On a change, the activity stores the new index, passes
 * it to the shared `DeviceInfo`, shows a restart notice and closes.
 */
package com.jaldafen.android.podroidpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ThemeActivity extends AppCompatActivity {
    SharedPreferences sf;
    SharedPreferences.Editor editor;
    RadioGroup radio_group;
    DeviceInfo g_device_info;
    RadioButton white_theme;
    RadioButton black_theme;
    RadioButton space_theme;
    RadioButton gold_theme;
    RadioButton red_theme;

    ListView list_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        // The same string resource is used both as the preferences file name and as the key inside
        // it.
        sf = getSharedPreferences(String.format(getString(R.string.airpod_theme)), MODE_PRIVATE);
        editor = sf.edit();
       g_device_info = DeviceInfo.get_airpod_info();

        white_theme = findViewById(R.id.radio_white);
        black_theme = findViewById(R.id.radio_black);
        space_theme = findViewById(R.id.radio_spacegray);
        gold_theme = findViewById(R.id.radio_gold);
        red_theme = findViewById(R.id.radio_red);




        // Any exception during preselection or listener setup is only logged. In that case the
        // listener may never be attached and choices would not be saved.
        try {
            // With nothing stored, the default 0 preselects white. A stored value outside 0 to 4
            // leaves every button unchecked.
            int stored_theme = sf.getInt(String.format(getString(R.string.airpod_theme)), 0);
      switch(stored_theme)
      { case 0:
              white_theme.toggle();
               break;
          case 1 :
              black_theme.toggle();
              break;
          case 2:
              space_theme.toggle();
              break;
          case 3:
              red_theme.toggle();
              break;
          case 4:
              gold_theme.toggle();
              break;

      }


            // The listener is attached only after the preselection above, so the initial toggle
            // does not fire it, save, and close the activity.
            radio_group = findViewById(R.id.theme_radio_group);
            radio_group.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {

                    // White stores 0 and leaves `theme` at its default. An unmatched id also
                    // reaches `set_theme` with 0 without storing anything.
                    int  theme = 0;
                    if (i == R.id.radio_white) {
                        Toast.makeText(getApplicationContext(), getString(R.string.theme_message), Toast.LENGTH_LONG).show();
                        editor.putInt(String.format(getString(R.string.airpod_theme)), 0);
                        editor.commit();

                    }
                    else if (i == R.id.radio_black) {
                        Toast.makeText(getApplicationContext(), getString(R.string.theme_message), Toast.LENGTH_LONG).show();
                        editor.putInt(String.format(getString(R.string.airpod_theme)), 1);
                        editor.commit();
                        theme = 1;


                    }
                    else if(i == R.id.radio_spacegray ) {
                        Toast.makeText(getApplicationContext(), getString(R.string.theme_message), Toast.LENGTH_LONG).show();
                        editor.putInt(String.format(getString(R.string.airpod_theme)), 2);
                        editor.commit();
                        theme = 2;

                    }
                    else if( i == R.id.radio_red) {
                        Toast.makeText(getApplicationContext(), getString(R.string.theme_message), Toast.LENGTH_LONG).show();
                        editor.putInt(String.format(getString(R.string.airpod_theme)), 3);
                        editor.commit();
                        theme = 3;


                    }
                    else if( i == R.id.radio_gold) {
                        Toast.makeText(getApplicationContext(), getString(R.string.theme_message), Toast.LENGTH_LONG).show();
                        editor.putInt(String.format(getString(R.string.airpod_theme)), 4);
                        editor.commit();
                        theme = 4;



                    }
                    // The in-memory theme is updated as well as the stored one. The text shown
                    // tells the user the new look takes effect after a restart.
                    g_device_info.set_theme(theme);
                    Toast.makeText(getApplicationContext(), "Theme will adjust after restarting this app:)", Toast.LENGTH_LONG).show();
                    // The activity closes after the first selection, so only one change can be
                    // made per visit.
                    finish();




                }});

        } catch (Exception e) {
            Log.e("Podsmaster","Theme exception");
        }

    }


};
