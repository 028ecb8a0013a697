/*
 * Starts MainActivity through the launcher intent while the server of StandIn is running, waits
 * until the five stations shown at first are replaced by the downloaded six, then lays the screen
 * out at a fixed size, prints its title, rows and control bar and saves a picture of it. The
 * assertions fix which ads load at start, the updated list and its order, and that the first drawn
 * row is the adapter's first station.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.radiostations.app.singapore.radio.online.model.RadioStation;
import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.StandIn;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as Android's launcher makes it, with the stand-in server running: it prints what the main
 * screen shows and writes target/main-screen.png. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityStartTest {

    /**
     * Runs whether the test passed or failed, so no server process outlives it.
     */
    @After
    public void stopServer() {
        StandIn.stop();
    }

    @Test
    public void launchShowsTheStoredStationsAndTheServersUpdate() throws Exception {
        // Started before the activity is built, so the update the activity asks for at start can
        // reach port 8765.
        StandIn.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // the banner and the sleep timer's interstitial are requested at start; the other waits for the play counter
        assertTrue(((AdView) activity.findViewById(R.id.activity_main_av_top_banner)).isLoading());
        assertTrue(activity.sleepTimerInterstitialAd.isLoading());

        // the stand-in serves a newer station list with one station more: let the update land and the screen settle
        for (int i = 0; i < 100 && activity.stationAdapter.getItemCount() == 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        List<String> shown = names(activity.stationAdapter.stations);
        assertEquals(Arrays.asList("Sample Pop Radio", "Sample News Radio", "Sample Jazz Radio",
                "Sample Classics Radio", "Sample Chill Radio", "Sample Talk Radio"), shown);

        View screen = activity.getWindow().getDecorView();
        // 720 × 1280 px is the 360 × 640 dp of the qualifiers at xhdpi's factor of 2.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        // Runs the work posted by layout, such as RecyclerView binding its rows.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.activity_main_rv_radio_stations_list);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, the rows that fit in 1280 px, so fewer than six may
        // appear; only the first is compared.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_station_tv_station_name)).getText().toString());
        assertEquals(activity.stationAdapter.stations.get(0).name, rows.get(0));

        Toolbar toolbar = activity.findViewById(R.id.activity_main_toolbar_menu);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Stations: " + rows);
        System.out.println("Control bar: station '" + activity.stationNameText.getText() + "', song '"
                + activity.artistSongText.getText() + "'");

        // With the native graphics mode the draw produces real pixels.
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }

    /**
     * Also used by StationListTest to compare lists by station name.
     */
    public static List<String> names(List<RadioStation> stations) {
        List<String> names = new ArrayList<>();
        for (RadioStation station : stations) names.add(station.name);
        return names;
    }
}
