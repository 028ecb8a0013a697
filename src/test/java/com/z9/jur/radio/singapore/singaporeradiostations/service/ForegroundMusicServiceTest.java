/*
 * Starts ForegroundMusicService on one station URL and watches its player until it is ready.
 * startOn writes the station name and URL into the SingaporeRadioOnline preferences the service
 * reads, registers a local receiver that records the buffering flag, and only then creates and
 * starts the service, since both must be in place before startCommand. waitFor pumps the main
 * looper while the player loads the stream on its own threads.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.z9.jur.radio.singapore.singaporeradiostations.StandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The service started on a chosen station, as MainActivity.playStation stores it, builds and prepares its player on
 * the stand-in server's URL (a progressive stream, an HLS playlist), plays it and broadcasts that buffering ended.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundMusicServiceTest {

    /**
     * Last buffering value the service broadcast; it stays null until one arrives, so
     * assertEquals(false, buffering) fails when none came.
     */
    Boolean buffering;
    /**
     * Kept so stopServiceAndServer can destroy the service.
     */
    ServiceController<ForegroundMusicService> controller;

    @After
    public void stopServiceAndServer() {
        // Null when a test failed before startOn built the service.
        if (controller != null) controller.destroy();
        StandIn.stop();
    }

    ForegroundMusicService startOn(String name, String url) throws Exception {
        StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SingaporeRadioOnline", Context.MODE_PRIVATE).edit()
                .putString("CURRENT_RADIO_STATION_NAME", name)
                .putString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", url).apply();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String extra = "BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_BUFFERING";
                // Intents without the extra leave the field as it was; the default true is never
                // used, because hasExtra was checked first.
                if (intent.hasExtra(extra)) buffering = intent.getBooleanExtra(extra, true);
            }
        }, new IntentFilter("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE"));
        // startCommand with flags 0 and start id 1 runs the service's start handling, which builds
        // the player on the stored URL, as the next assertion checks.
        controller = Robolectric.buildService(ForegroundMusicService.class).create().startCommand(0, 1);
        ForegroundMusicService service = controller.get();
        assertEquals(url, service.player.getCurrentMediaItem().playbackProperties.uri.toString());
        return service;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 50 ms idle plus a 50 ms sleep; idleFor also advances the looper
        // clock, so delayed posts run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void progressiveStationIsRequestedAndPlays() throws Exception {
        ForegroundMusicService service = startOn("Sample Pop Radio", "http://localhost:8765/live/stream.mp3");
        waitFor(() -> service.player.getPlaybackState() == Player.STATE_READY);
        // A plain mp3 stream has no manifest, unlike the HLS case below.
        assertNull(service.player.getCurrentManifest());
        assertTrue(service.player.getPlayWhenReady());
        assertEquals(false, buffering);
    }

    @Test
    public void m3u8StationIsLoadedAsHls() throws Exception {
        ForegroundMusicService service = startOn("Sample Chill Radio", "http://localhost:8765/playlist.m3u8");
        // The .m3u8 ending must select HLS, shown by the type of the loaded manifest.
        waitFor(() -> service.player.getCurrentManifest() instanceof HlsManifest);
        waitFor(() -> service.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(false, buffering);
    }
}
