/*
 * A thread that waits briefly after an earbud tap gesture, then carries out one media, volume or
 * assistant action. run sleeps 500 ms and then reads the static tap counters next_event and
 * prev_event from AirpodAudioService. It takes the configured action code for that gesture from
 * the shared DeviceInfo instance and maps the code to a MediaController, AudioManager or
 * voice-command call. At the end it resets both counters and its own static isRunning flag.
 */
package com.jaldafen.android.podroidpro;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

public class CustomTouchAction extends Thread{
    final static String TAG = "CustomTouchAction";
    private Context context;
    private MediaController current_media;
    /**
     * Static, so it is shared by every instance: set to 1 when run starts and back to 0 after the
     * action has been handled.
     */
    static int isRunning;
    public CustomTouchAction(Context context, MediaController current_media)   {
        this.current_media = current_media;
        this.context = context;
    }

    public void run(){
        isRunning = 1;

        try {
            // The counters are read only after this 500 ms wait, so whatever counts other code
            // sets during the window are the ones acted on. An interrupt is only printed, and the
            // counters are then read at once.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "next event  = " + AirpodAudioService.next_event);
        Log.e(TAG, "prev event  = " + AirpodAudioService.prev_event);

        // Order sets precedence. With next_event=2 and prev_event=1, the first test fails and the
        // second matches, so the triple-tap path runs with count 1. If neither counter is 1 or 2,
        // no action runs, but both are still reset below.
        if(AirpodAudioService.next_event == 1)
            action_for_double_tab(AirpodAudioService.next_event);
        else if(AirpodAudioService.prev_event == 1)
            action_for_triple_tab(AirpodAudioService.prev_event);
        else if(AirpodAudioService.next_event == 2)
            action_for_double_tab(AirpodAudioService.next_event);
        else if(AirpodAudioService.prev_event == 2)
            action_for_triple_tab(AirpodAudioService.prev_event);
        // Clearing both counters after the action means the next gesture starts counting from
        // zero.
        isRunning = 0;
        AirpodAudioService.next_event = 0;
        AirpodAudioService.prev_event = 0;
    }

    /**
     * A count of 1 reads the double-tap setting and 2 reads the quad-tap setting; any other count
     * leaves action at 0, which means next track. A negative code disables the gesture. Codes 0
     * and 1 are next, 2 previous, 3 and 4 volume up and down, 5 rewind, 6 fast forward, 7 voice
     * assistant, and codes above 7 do nothing.
     */
    private void action_for_double_tab(int action_cnt) {
        int action = 0;
        if(action_cnt == 1)
            action = DeviceInfo.get_airpod_info().get_double_tab_event();
        else if(action_cnt == 2)
            action = DeviceInfo.get_airpod_info().get_quad_tab_event();

        Log.e(TAG, "double_tab action_cnt = " + action_cnt + ", action="+action);

        if(action < 0)
            return;

        switch(action){
            case 0:
            case 1:
                play_next_media();
                break;
            case 2:
                play_prev_media();
                break;
            case 3:
                play_volume_control(1);
                break;
            case 4:
                play_volume_control(0);
                break;
            case 5:
                rewind_forward_control(1);
                break;
            case 6:
                rewind_forward_control(0);
                break;
            case 7:
                operate_google_assistant();
                break;

        }
    }
    /**
     * Same code table as the double-tap path, except that code 0 means previous track here. A
     * count of 1 reads the triple-tap setting and 2 reads the hexa-tap setting.
     */
    private void action_for_triple_tab(int action_cnt) {
        int action = 0;
        if(action_cnt == 1)
            action = DeviceInfo.get_airpod_info().get_triple_tab_event();
        else if(action_cnt == 2)
            action = DeviceInfo.get_airpod_info().get_hexa_tab_event();

        if(action < 0)
            return;

        switch(action){
            case 0:
                play_prev_media();
                break;
            case 1:
                play_next_media();
                break;
            case 2:
                play_prev_media();
                break;
            case 3:
                play_volume_control(1);
                break;
            case 4:
                play_volume_control(0);
                break;
            case 5:
                rewind_forward_control(1);
                break;
            case 6:
                rewind_forward_control(0);
                break;
            case 7:
                operate_google_assistant();
                break;

        }

    }

    //play control
    void play_next_media(){
        if (current_media != null) {
            // A button press is sent as a down event followed by an up event, as a hardware key
            // would send it.
            current_media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)); // 87
            current_media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        }
    }
    void play_prev_media(){
        if (current_media != null) {
            // Playback is paused before skipToPrevious is requested.
            current_media.getTransportControls().pause();
            current_media.getTransportControls().skipToPrevious();
        }
      }

    void operate_google_assistant(){
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the context here need not be an Activity.
            // Any failure, such as no handler for the intent, only shows a toast.
            context.startActivity(new Intent(Intent.ACTION_VOICE_COMMAND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch(Exception e) {
            show_toast("GOOGLE ASSISTANT error");
        }
    }
    /**
     * Direction 1 raises the music stream by one step and any other value lowers it by one; for
     * example, 7 becomes 8 or 6. FLAG_SHOW_UI shows the system volume panel, and an exception only
     * shows a toast.
     */
    void play_volume_control(int direction){
        try {
            if (direction == 1){
                AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audio_manager != null)
                    audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC)+1, AudioManager.FLAG_SHOW_UI);
            }else{
                AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audio_manager != null)
                    audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC)-1, AudioManager.FLAG_SHOW_UI);
            }
        }catch (Exception e){
            show_toast("Audio Controll does not supported in this device");
        }
    }

    // The touch thread has no Looper, so its toasts are shown from the main one.
    private void show_toast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Direction 1 rewinds and any other value fast-forwards. Each request goes out both as a
     * transport-control call and as a down/up key pair, so the player receives it twice. A null
     * controller is only logged.
     */
    public void rewind_forward_control(int direction) {
        Log.e(TAG, "rewind forward");

        if (current_media != null) {
            Log.e(TAG, "controller name = " + current_media.getPackageName());
            if (direction == 1){
                current_media.getTransportControls().rewind();
                current_media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND)); // 89
                current_media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND));
            }
            else{
                current_media.getTransportControls().fastForward();
                current_media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)); // 90
                current_media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            }
        }else
            Log.e(TAG, "current media is null");
    }

}
