/*
 * Lets the user pick hours and minutes for a sleep timer, starts CountDownTimerService with that
 * length or stops it, and shows the time left that the service broadcasts. The set or cancel
 * button never stores its own state; on each click it asks whether the service is running and acts
 * on that answer. Between onCreate and onDestroy the screen listens for timer broadcasts and
 * writes each count as hh:mm:ss. It switches the button back to Set once a count of zero or less
 * arrives.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.z9.jur.radio.singapore.singaporeradiostations.service.ServiceUtils;

import com.radiostations.app.singapore.radio.online.format.HourFormatter;
import com.radiostations.app.singapore.radio.online.format.MinuteFormatter;

import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.service.CountDownTimerService;

import java.util.concurrent.TimeUnit;

public class SleepTimerActivity extends AppCompatActivity implements View.OnClickListener {
    public Intent timerIntent;
    public NumberPicker hoursPicker;
    public NumberPicker minutesPicker;
    public TextView remainingTimeText;
    public Button setOrCancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_sleep_timer);

        hoursPicker = findViewById(R.id.activity_sleep_timer_np_timer_hours);
        minutesPicker = findViewById(R.id.activity_sleep_timer_np_timer_minutes_np);
        remainingTimeText = findViewById(R.id.activity_sleep_timer_tv_remaining_time_text);
        setOrCancelButton = findViewById(R.id.activity_sleep_timer_btn_set_or_cancel_timer);

        hoursPicker.setMaxValue(24);
        minutesPicker.setMaxValue(59);

        // One intent serves both start and stop; its milliseconds extra is overwritten on every
        // start.
        timerIntent = new Intent(getApplicationContext(), CountDownTimerService.class);

        setOrCancelButton.setOnClickListener(this);

        // The button label starts from whether CountDownTimerService runs, so it reads Cancel
        // only in that case.
        if (ServiceUtils.isServiceRunning(CountDownTimerService.class, this))
            setOrCancelButton.setText(R.string.cancel);
        else
            setOrCancelButton.setText(R.string.set);

        hoursPicker.setFormatter(new HourFormatter(this));
        minutesPicker.setFormatter(new MinuteFormatter(this));

        // Unregistered in onDestroy, so tick updates keep arriving for the whole life of the
        // activity, including while it is not in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver,
                new IntentFilter("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
    }

    public BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which the code below treats as a finished timer.
            long milliseconds = intent.getLongExtra("BROADCAST_BETWEEN_SLEEP_TIMER_ACTIVITY_AND_COUNT_DOWN_TIMER_SERVICE_MILLISECONDS", 0);

            // Each field subtracts the whole larger units already counted: 3,725,000 ms gives
            // hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720 = 5, shown as 01:02:05;
            // leftover milliseconds are dropped.
            final String countDownTimerStr = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));

            if (remainingTimeText != null)
                remainingTimeText.setText(countDownTimerStr);

            // Only a count at or below zero resets the label; ordinary ticks leave it reading
            // Cancel.
            if (setOrCancelButton != null && milliseconds <= 0)
                setOrCancelButton.setText(R.string.set);
        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.activity_sleep_timer_btn_set_or_cancel_timer) {
            String msg;

            // The service's running state, not the button's text, decides between cancelling and
            // starting.
            if (ServiceUtils.isServiceRunning(CountDownTimerService.class, this)) {
                if (timerIntent != null)
                    stopService(timerIntent);

                setOrCancelButton.setText(R.string.set);
                // Reset by hand because stopping the service cancels its countdown in onDestroy
                // without broadcasting a final zero.
                remainingTimeText.setText("00:00:00");
            } else {
                // The largest choice, 24 h 59 m, gives 86,400,000 + 3,540,000 = 89,940,000 ms,
                // well within int range.
                int milliseconds = (hoursPicker.getValue() * 60 * 60 * 1000)
                        + minutesPicker.getValue() * 60 * 1000;

                // 0 h 0 m gives 0, so nothing starts and a toast shows the minimum instead.
                if (milliseconds > 0) {
                    // Stored as a long to match the service's getLongExtra read of this key.
                    timerIntent.putExtra("milliseconds", (long) milliseconds);
                    startService(timerIntent);

                    setOrCancelButton.setText(R.string.cancel);
                    msg = "Timer is started";
                } else
                    msg = "The minimum time is 1 minute!";

                // Only the start branch shows a toast; cancelling shows no message.
                Toast.makeText(SleepTimerActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
