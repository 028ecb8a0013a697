/*
 * Runs one countdown whose length comes from the milliseconds extra of each start command,
 * broadcasting the time left about once a second to the sleep timer screen. When the countdown
 * finishes it asks ForegroundMusicService, if that service runs, to stop playing. It then
 * broadcasts a remaining time of zero and stops itself. A new start command replaces any running
 * countdown, destroying the service cancels it, and binding is not supported.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


public class CountDownTimerService extends Service {
    /**
     * At most one countdown lives here; startTimer cancels the old one before replacing it.
     */
    public CountDownTimer countDownTimer = null;

    public CountDownTimerService() {
    }

    public void startTimer(final long milliseconds) {
        // Negative lengths do nothing; a length of 0 cancels any running countdown but leaves the
        // service running.
        if (milliseconds > 0) {
            if (countDownTimer != null)
                countDownTimer.cancel();

            // With 1000 ms ticks, a 90,000 ms timer sends roughly 90 updates, each carrying the
            // time still left.
            countDownTimer = new CountDownTimer(milliseconds, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Intent timeIntent = new Intent("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE");
                    timeIntent.putExtra("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE_MILLISECONDS", millisUntilFinished);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(timeIntent);
                }

                @Override
                public void onFinish() {
                    stopPlayback();
                }
            };

            countDownTimer.start();
        } else if (milliseconds == 0 && countDownTimer != null)
            countDownTimer.cancel();
    }

    public final void stopPlayback() {
        // The stop request goes out only while the music service runs; the zero broadcast below is
        // sent either way, so the timer screen always resets.
        if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
            Intent stopServiceBroadcastIntent = new Intent("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE");
            stopServiceBroadcastIntent.putExtra("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE_STOP_MUSIC", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopServiceBroadcastIntent);

            Toast.makeText(this, "Radio stopped by the sleep timer", Toast.LENGTH_LONG).show();
        }

        Intent timeIntent = new Intent("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE");
        // A remaining time of zero makes SleepTimerActivity show Set again.
        timeIntent.putExtra("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE_MILLISECONDS", 0);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(timeIntent);

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0, which only cancels a running countdown.
        if (intent != null)
            startTimer(intent.getLongExtra("milliseconds", 0));

        // The service is not recreated after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks and keeps onFinish from running after the service is
        // gone, so stopping the service from the timer screen never stops playback.
        if (countDownTimer != null)
            countDownTimer.cancel();

        super.onDestroy();
    }
}
