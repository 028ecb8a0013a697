/*
 * Turns a media button key press into a text command, which it sends as a local broadcast. Only
 * the first key-down event of a press is handled, so repeats and releases are dropped. Play,
 * pause, headset hook, play/pause and stop all map to one toggle command. Next and previous each
 * map to their own command, and any other key sends an empty command.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * MediaButtonIntentReceiver.
 * This BroadcastReceiver catches media button presses, such as play, pause, next and previous,
 * and forwards them as a message to ForegroundMusicService, which plays or pauses the radio
 * station or switches to another one.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents with any other action are ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // A media button intent that carries no key event is dropped.
            if (event == null)
                return;

            int action = event.getAction();

            // Holding a key produces repeats with a count above 0 and releasing it produces
            // ACTION_UP, so each press sends just one message.
            if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {

                String statesMessage;

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        statesMessage = "PLAY_OR_PAUSE_RADIO_STATION";
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        statesMessage = "PLAY_OR_PAUSE_RADIO_STATION";
                        break;

                    // the headset hook, a wired headset's single button, toggles too
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        statesMessage = "PLAY_OR_PAUSE_RADIO_STATION";
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        statesMessage = "PLAY_OR_PAUSE_RADIO_STATION";
                        break;

                    // Stop sends the same toggle command as play and pause, so the receiving side
                    // cannot tell these keys apart.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        statesMessage = "PLAY_OR_PAUSE_RADIO_STATION";
                        break;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        statesMessage = "FAST_FOWARD_RADIO_STATION";
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        statesMessage = "REWIND_RADIO_STATION";
                        break;

                    default:
                        // Unlisted keys still cause a broadcast, carrying an empty message.
                        statesMessage = "";
                        break;
                }

                Intent serviceIntent = new Intent("BROADCAST_BETWEEN_MEDIA_BUTTON_INTENT_RECEIVER_AND_FOREGROUND_MUSIC_SERVICE");
                serviceIntent.putExtra("BROADCAST_BETWEEN_MEDIA_BUTTON_INTENT_RECEIVER_AND_FOREGROUND_MUSIC_SERVICE_WIRELESS_STATE_MESSAGE"
                        , statesMessage);

                // Sent through LocalBroadcastManager, so only receivers registered inside this
                // app's process get it.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(serviceIntent);
            }
        }
    }
}
