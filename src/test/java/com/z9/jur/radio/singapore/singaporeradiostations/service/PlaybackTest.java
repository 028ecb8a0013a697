/*
 * Runs MainActivity and ForegroundMusicService together under Robolectric, with system doing
 * Android's part for the service. system builds the service on the first start intent, passes
 * every start intent to startCommand, destroys the service when it is stopped, and lists it as
 * running through ActivityManager. waitFor calls system around each 50 ms idle of the main looper.
 * A test clicks a row or button, then waits for a condition on service, the player, the control
 * bar or the static ForegroundMusicService.paused flag. row lays out the RecyclerView before
 * fetching a row, and title rewrites the served stream.txt whose line becomes the shown title.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.station.loader.PlayerStateTask;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.StandIn;
import com.z9.jur.radio.singapore.singaporeradiostations.activity.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    static final String LIVE = "http://localhost:8765/live/stream.mp3";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Served folder from StandIn.start; tests change stream.mp3 and stream.txt there.
     */
    Path www;
    ActivityController<MainActivity> screen;
    MainActivity activity;
    /**
     * Only system and end assign it, so null means no service is running.
     */
    ServiceController<ForegroundMusicService> service;

    @Before
    public void setUp() throws Exception {
        www = StandIn.start();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // An always-true condition still runs one round of system and a 50 ms idle, letting the
        // launch's pending work run before the test starts.
        waitFor(() -> true);
    }

    @After
    public void tearDown() {
        screen.pause().stop();
        end();
    }

    // Android's part: runs a started service, ends a stopped one and lists it as running
    void system() {
        while (shadowOf(app).getNextStoppedService() != null) end();
        // A stopSelf does not show up among stopped services, so a service that stopped itself is
        // checked apart.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) end();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first start intent builds and creates the service and lists it as running;
            // later ones go to the same instance, as Android delivers repeated starts to a running
            // service.
            if (service == null) {
                service = Robolectric.buildService(ForegroundMusicService.class, intent).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, ForegroundMusicService.class);
                shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
            }
            // Flags 0 and start id 1 on every delivery.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    void end() {
        // Does nothing when no service runs, so a stop after the service has already ended is
        // ignored.
        if (service == null) return;
        service.destroy();
        service = null;
        // Clears the running list so the service no longer shows as running.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
    }

    // idles the main looper while ExoPlayer, the AsyncTasks and the server work on their threads (10 s at most)
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of about 100 ms give the 10 s bound. It returns false rather than failing, so
        // callers wrap it in assertTrue when the condition must hold and ignore the result when
        // only the pumping matters.
        for (int i = 0; i < 200; i++) {
            system();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Running system again after the idle handles starts and stops requested during it
            // before the condition is checked.
            system();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.activity_main_rv_radio_stations_list);
        // A RecyclerView creates no rows until measured and laid out; the fixed 1080 by 1920 box
        // makes the first rows exist, so findViewHolderForAdapterPosition finds them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) throws InterruptedException {
        row(position).performClick();
        // The click only requests the service; waitFor lets system build it.
        assertTrue(waitFor(() -> service != null));
    }

    String station() {
        return activity.preferences.getString("CURRENT_RADIO_STATION_NAME", "");
    }

    String bar() {
        return activity.artistSongText.getText().toString();
    }

    int icon() {
        // Reads which drawable resource the button shows, e.g. R.drawable.ic_play_button when
        // paused.
        return shadowOf(activity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    void title(String line) throws Exception {
        Files.writeString(www.resolve("stream.txt"), line);
        // Moves the looper clock on by PlayerStateTask.REFRESH_DELAY, so work posted with that
        // delay comes due and can read the new line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerStateTask.REFRESH_DELAY));
    }

    @Test
    public void tapRowPlaysStation() throws Exception {
        row(0).performClick();
        // The loading bar shows at once on click, before any service exists.
        assertEquals(View.VISIBLE, activity.loadingBar.getVisibility());
        assertTrue(waitFor(() -> service != null));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Player player = service.get().player;
        assertEquals(LIVE, player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
        // The playing row's name takes the highlight color.
        assertEquals(Color.parseColor("#0096f5"), ((TextView) row(0).findViewById(R.id.row_station_tv_station_name)).getCurrentTextColor());
        assertTrue(waitFor(() -> player.getPlaybackState() == Player.STATE_READY));
        assertEquals(View.GONE, activity.loadingBar.getVisibility());
    }

    @Test
    public void tapPlayingRowAgainStops() throws Exception {
        tap(0);
        // A second click on the playing row stops the service, and the button returns to the play
        // icon.
        row(0).performClick();
        assertTrue(waitFor(() -> service == null));
        assertEquals(R.drawable.ic_play_button, icon());
    }

    @Test
    public void controlBarPlayPauseResumesStoredStation() throws Exception {
        // With nothing played yet, play/pause starts no service.
        activity.playPauseButton.performClick();
        waitFor(() -> true);
        assertNull(service);
        // Row 1, Sample News Radio, becomes the stored station that play/pause later resumes.
        tap(1);
        activity.playPauseButton.performClick();
        assertTrue(waitFor(() -> service == null));
        activity.playPauseButton.performClick();
        assertTrue(waitFor(() -> service != null));
        assertEquals("Sample News Radio", station());
        assertTrue(service.get().player.getPlayWhenReady());
        assertEquals(R.drawable.ic_pause_button, icon());
    }

    // the notification's buttons start the service with these actions
    @Test
    public void notificationActions() throws Exception {
        tap(0);
        assertNotNull(service.get().notification.contentView.apply(app, null));
        List<ExoPlayer> players = new ArrayList<>();
        // Pause, resume, next station, previous station, exit; the player in use before each
        // action is collected for the release check.
        for (String action : new String[]{"play_pause", "play_pause", "fast_forward", "rewind", "exit"}) {
            players.add(service.get().player);
            app.startService(new Intent(app, ForegroundMusicService.class).setAction("action_notification_" + action));
            waitFor(() -> true);
            // After each play_pause the icon must follow the static paused flag; fast_forward
            // moves from Sample Pop Radio to Sample News Radio, and rewind moves back.
            if (action.equals("play_pause"))
                assertEquals(ForegroundMusicService.paused ? R.drawable.ic_play_button : R.drawable.ic_pause_button, icon());
            else if (!action.equals("exit"))
                assertEquals(action.equals("rewind") ? "Sample Pop Radio" : "Sample News Radio", station());
        }
        // The two play_pause actions cancel out, and exit stops the service, so system has ended
        // it.
        assertFalse(ForegroundMusicService.paused);
        assertNull(service);
        // each player is released, by the one built after it or when the service ends
        for (ExoPlayer player : players)
            assertTrue(waitFor(() -> !player.getPlaybackLooper().getThread().isAlive()));
    }

    // only the first key-down of a press counts: a key-up or a repeat is ignored
    @Test
    public void mediaSessionKeyTogglesOnFirstKeyDownOnly() throws Exception {
        tap(0);
        MediaSessionCallback callback = new MediaSessionCallback(service.get());
        // A key-up, a key-down with repeat count 1, then a key-down with repeat count 0; paused
        // must stay false until the third.
        int[][] keys = {{KeyEvent.ACTION_UP, 0}, {KeyEvent.ACTION_DOWN, 1}, {KeyEvent.ACTION_DOWN, 0}};
        for (int[] key : keys) {
            assertFalse(ForegroundMusicService.paused);
            // onMediaButtonEvent returns true for all three keys, even for the ones it ignores.
            assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(0, 0, key[0], KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key[1]))));
            waitFor(() -> true);
        }
        assertTrue(ForegroundMusicService.paused);
        assertEquals(R.drawable.ic_play_button, icon());
        // a wired headset's single button toggles too
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        // The headset hook resumes play, so paused turns back to false.
        assertTrue(waitFor(() -> !ForegroundMusicService.paused));
    }

    // the manifest's receiver hands a media key on to the service as a local broadcast, as older systems need
    @Test
    public void mediaButtonReceiverForwardsKeyPresses() throws Exception {
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("BROADCAST_BETWEEN_MEDIA_BUTTON_INTENT_RECEIVER_AND_FOREGROUND_MUSIC_SERVICE_WIRELESS_STATE_MESSAGE"));
            }
        }, new IntentFilter("BROADCAST_BETWEEN_MEDIA_BUTTON_INTENT_RECEIVER_AND_FOREGROUND_MUSIC_SERVICE"));
        // Down and up for each key; only the two key-downs yield a message, one per key in order.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_HEADSETHOOK})
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(action, key)));
        waitFor(() -> true);
        assertEquals(Arrays.asList("FAST_FOWARD_RADIO_STATION", "PLAY_OR_PAUSE_RADIO_STATION"), sent);
    }

    @Test
    public void noisyAudioOrRingingCallPausesAndTappedRowRestarts() throws Exception {
        tap(0);
        // Audio becoming noisy pauses play: the static flag and the play icon both change.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(waitFor(() -> ForegroundMusicService.paused));
        assertEquals(R.drawable.ic_play_button, icon());
        // Tapping the paused row plays it again instead of stopping it.
        row(0).performClick();
        assertTrue(waitFor(() -> service != null && !ForegroundMusicService.paused));
        assertTrue(service.get().player.getPlayWhenReady());
        // A ringing call pauses again through the telephony call state.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(waitFor(() -> ForegroundMusicService.paused));
    }

    @Test
    public void controlBarShowsServerTitle() throws Exception {
        tap(0);
        // The bar first shows the title served before the test changed stream.txt.
        assertTrue(waitFor(() -> bar().equals("Stand-in Artist - First Song")));
        title("Other Band - New Song");
        assertTrue(waitFor(() -> bar().equals("Other Band - New Song")));
    }

    @Test
    public void errorOnMissingStreamStopsService() throws Exception {
        // Without stream.mp3 the stream request fails; the service stops and the loading bar is
        // hidden.
        Files.delete(www.resolve("stream.mp3"));
        tap(0);
        assertTrue(waitFor(() -> service == null));
        assertEquals(View.GONE, activity.loadingBar.getVisibility());
    }

    // the station still answers, so a stream that cannot be played is built again
    @Test
    public void errorWhileStationAnswersPlaysItAgain() throws Exception {
        // The file exists but holds text, so playback fails while the URL still answers.
        Files.writeString(www.resolve("stream.mp3"), "no audio here");
        tap(0);
        ExoPlayer first = service.get().player;
        // Reference check on the player: a replacement built on the same URL, not the first one.
        assertTrue(waitFor(() -> service != null && service.get().player != first));
        assertEquals(LIVE, service.get().player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    // a main screen that has ended, as on rotation, hears neither the service, the titles nor the rows' refresh
    @Test
    public void endedScreenHearsNoMoreBroadcasts() throws Exception {
        MainActivity ended = activity;
        // The first screen's row view and bar text are kept to compare after that screen is
        // destroyed.
        TextView name = row(0).findViewById(R.id.row_station_tv_station_name);
        String text = bar();
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        tap(0);
        assertTrue(waitFor(() -> bar().equals("Stand-in Artist - First Song")));
        // The old row stays white instead of taking the highlight, and its bar and icon keep their
        // earlier state.
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        assertEquals(text, ended.artistSongText.getText().toString());
        assertEquals(R.drawable.ic_play_button, shadowOf(ended.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    // split at the first " - "; no separator: the artist alone; no title: the station name
    @Test
    public void streamTitleSplitting() throws Exception {
        // Collects every title broadcast so the test can read its extras.
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA"));
        // Two separators: only the first splits, so the title keeps " - Live".
        Files.writeString(www.resolve("stream.txt"), "Guns N' Roses - Don't Cry - Live");
        tap(0);
        assertTrue(waitFor(() -> !sent.isEmpty()));
        String key = "BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_";
        assertEquals("Guns N' Roses", sent.get(0).getStringExtra(key + "SONG_ARTIST_NAME"));
        assertEquals("Don't Cry - Live", sent.get(0).getStringExtra(key + "SONG_TITLE_NAME"));
        assertEquals("Sample Pop Radio", sent.get(0).getStringExtra(key + "CURRENT_STATION"));
        title("Solo Artist");
        assertTrue(waitFor(() -> bar().equals("Solo Artist")));
        // An empty title makes the bar show the station name; sent.size() > 2 confirms a third
        // broadcast was sent for it.
        title("");
        assertTrue(waitFor(() -> bar().equals("Sample Pop Radio") && sent.size() > 2));
    }

    @Test
    public void titleOfStationLeftBehindIsDropped() throws Exception {
        // The current station is Sample News Radio, so the title sent for Sample Pop Radio must be
        // dropped.
        activity.preferences.edit().putString("CURRENT_RADIO_STATION_NAME", "Sample News Radio").apply();
        for (String station : new String[]{"Sample Pop Radio", "Sample News Radio"}) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA")
                    .putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_ARTIST_NAME", "Artist")
                    .putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_TITLE_NAME", station)
                    .putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_CURRENT_STATION", station));
            waitFor(() -> true);
        }
        // Only the News title reaches the bar, joined as artist, " - ", title.
        assertEquals("Artist - Sample News Radio", bar());
    }
}
