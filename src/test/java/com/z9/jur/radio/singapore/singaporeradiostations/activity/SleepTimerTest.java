/*
 * Drives the sleep timer through MainActivity's menu and SleepTimerActivity, then checks
 * CountDownTimerService on its own. Robolectric records started services without running them, so
 * the tests build each service themselves, from the intent the app started or from start(), and
 * set with running() what ActivityManager reports, the list ServiceUtils.isServiceRunning reads.
 * Time moves only through idleFor, which advances the paused main looper's clock.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.NumberPicker;

import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.service.CountDownTimerService;
import com.z9.jur.radio.singapore.singaporeradiostations.service.ForegroundMusicService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sleep timer from the main menu: labelled pickers, Set, the countdown, the stop at zero and Cancel; then the
 * countdown rules of CountDownTimerService.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    /**
     * The Robolectric application, whose shadow records started and stopped services.
     */
    Application app = RuntimeEnvironment.getApplication();

    // what ActivityManager, and so the app, sees as running
    void running(Class<?>... services) {
        // Each call replaces the whole reported list; running() with no arguments reports that
        // nothing is running.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    // the texts the picker's wheel draws, by value
    String label(NumberPicker picker, int value) {
        // Reads a private NumberPicker field holding the labels its formatter produced, so "1 h"
        // shows HourFormatter is set on the hours picker.
        return ReflectionHelpers.<SparseArray<String>>getField(picker, "mSelectorIndexToStringCache").get(value);
    }

    void idleFor(int seconds) {
        // Runs every main-looper task that falls due within the given seconds, such as the
        // countdown's ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void menuOpensTheTimerWhichStopsTheMusicAtZeroOrIsCancelled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click only records the started intent; the timer screen is built from that
        // intent.
        shadowOf(main).clickMenuItem(R.id.menu_countdown_timer);
        ActivityController<SleepTimerActivity> screen = Robolectric.buildActivity(SleepTimerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SleepTimerActivity timer = screen.get();
        assertEquals("1 h", label(timer.hoursPicker, 1));
        assertEquals("1 min", label(timer.minutesPicker, 1));
        assertEquals("Set", timer.setOrCancelButton.getText().toString());

        // Both pickers still at 0: the toast appears and no service is started.
        timer.setOrCancelButton.performClick();
        assertEquals("The minimum time is 1 minute!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // 2 minutes is 120 s; one second later the text reads 00:01:59.
        timer.minutesPicker.setValue(2);
        timer.setOrCancelButton.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CountDownTimerService.class.getName(), started.getComponent().getClassName());
        assertEquals("Cancel", timer.setOrCancelButton.getText().toString());

        // Built so that its stop at zero can be checked with isStoppedBySelf.
        ForegroundMusicService music = Robolectric.buildService(ForegroundMusicService.class).create().get();
        // Both reported as running before the countdown starts.
        running(ForegroundMusicService.class, CountDownTimerService.class);
        CountDownTimerService countDown = Robolectric.buildService(CountDownTimerService.class, started)
                .create().startCommand(0, 1).get();
        idleFor(1);
        assertEquals("00:01:59", timer.remainingTimeText.getText().toString());
        assertFalse(shadowOf(music).isStoppedBySelf());
        // 1 + 120 = 121 s, past the 120 s countdown, so zero has been reached.
        idleFor(120);
        assertTrue(shadowOf(music).isStoppedBySelf());
        assertTrue(shadowOf(countDown).isStoppedBySelf());
        assertEquals("00:00:00", timer.remainingTimeText.getText().toString());
        assertEquals("Set", timer.setOrCancelButton.getText().toString());

        // a new countdown, cancelled while it runs
        running();
        // With nothing reported running, this click starts a new countdown from the pickers, still
        // at 2 minutes.
        timer.setOrCancelButton.performClick();
        assertEquals("Cancel", timer.setOrCancelButton.getText().toString());
        // Now reported as running, so the next click takes the cancel path and stops the service.
        running(CountDownTimerService.class);
        timer.setOrCancelButton.performClick();
        assertEquals(CountDownTimerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Set", timer.setOrCancelButton.getText().toString());

        // a closed timer screen no longer hears the countdown
        screen.pause().stop().destroy();
        // A running screen would show 00:00:59 after one second; the text stays at the last value
        // shown.
        start(Robolectric.buildService(CountDownTimerService.class).create(), 60000);
        idleFor(1);
        assertEquals("00:00:00", timer.remainingTimeText.getText().toString());
    }

    ServiceController<CountDownTimerService> start(ServiceController<CountDownTimerService> service, long ms) {
        // The countdown length travels as the long extra "milliseconds".
        Intent intent = new Intent(app, CountDownTimerService.class).putExtra("milliseconds", ms);
        return service.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void aNewStartReplacesTheCountdownAndZeroCancelsIt() {
        running();
        ServiceController<CountDownTimerService> replaced = Robolectric.buildService(CountDownTimerService.class).create();
        // The second start, 120000 ms, follows the first, 60000 ms, on the same service.
        start(start(replaced, 60000), 120000);
        ServiceController<CountDownTimerService> cancelled = Robolectric.buildService(CountDownTimerService.class).create();
        // A second start with 0 ms follows a 60000 ms one.
        start(start(cancelled, 60000), 0);

        // 61 s is past the first 60 s deadline, yet nothing has stopped, so that countdown was
        // dropped.
        idleFor(61);
        assertFalse(shadowOf(replaced.get()).isStoppedBySelf());
        // 121 s in total, past the 120 s countdown that replaced it.
        idleFor(60);
        assertTrue(shadowOf(replaced.get()).isStoppedBySelf());
        // Still not stopped after 121 s, so the 0 ms start cancelled the countdown instead of
        // ending it at once.
        assertFalse(shadowOf(cancelled.get()).isStoppedBySelf());
    }
}
