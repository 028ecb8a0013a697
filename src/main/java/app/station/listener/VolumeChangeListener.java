/*
 * Passes the volume seek bar's position straight to the music stream volume, with no flags, so no
 * system volume panel shows; touch start and stop do nothing.
 */
package app.station.listener;

import android.app.Activity;
import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * VolumeChangeListener
 * sets the music stream volume to the position of the volume seek bar.
 */
public class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
    public Activity activity;
    public AudioManager audioManager;

    public VolumeChangeListener(Activity activity, AudioManager audioManager) {
        this.activity = activity;
        this.audioManager = audioManager;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is the volume index as is, so the bar's max must equal the stream's max;
        // changes made from code apply too.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
