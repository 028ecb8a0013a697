/*
 * Checks MainActivity's station list with no server running, so the list stays the five stations
 * of the bundled asset. Each test gets a fresh activity; layOut() forces a 720 × 1280 layout so
 * RecyclerView creates the view holders pressStar touches. The current station and its position
 * are read from the activity's shared preferences, which forward, rewind and search write.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.z9.jur.radio.singapore.singaporeradiostations.activity.MainActivityStartTest.names;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.station.list.StationViewHolder;

import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.StandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The station list from MainActivity's start: stepping with forward / rewind, favourite stars and the
 * favourites menu, search, the volume bar, and favourites kept across a station-list reload.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    MainActivity activity;
    Menu menu;

    @Before
    public void start() {
        // no stand-in server: the station list stays the asset's (no remote update lands)
        StandIn.stop();
        // Built after the server is stopped, so the request for a newer list gets no answer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = ((Toolbar) activity.findViewById(R.id.activity_main_toolbar_menu)).getMenu();
        layOut();
    }

    void layOut() {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        // Runs the binding that layout posts, so view holders exist for the positions on screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> shown() {
        return names(activity.stationAdapter.stations);
    }

    String current() {
        return activity.preferences.getString("CURRENT_RADIO_STATION_NAME", "");
    }

    int position() {
        // -2 means never stored, apart from -1, which search stores when the current station is
        // filtered out.
        return activity.preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -2);
    }

    // a press and release on the star of the row at the given position of the shown list
    StationViewHolder pressStar(int position) {
        // Laid out again before every press, because a press can change the rows shown.
        layOut();
        RecyclerView list = activity.findViewById(R.id.activity_main_rv_radio_stations_list);
        StationViewHolder holder = (StationViewHolder) list.findViewHolderForAdapterPosition(position);
        // Down then up at (5, 5), inside the star, sends a real touch through the view instead of
        // calling performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            holder.starView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        }
        // Runs what the press posted, such as the adapter refresh.
        shadowOf(Looper.getMainLooper()).idle();
        return holder;
    }

    void search(String query) {
        // The search item is expanded first so its view is attached; submit false passes the text
        // on as it is typed.
        menu.findItem(R.id.menu_search).expandActionView();
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardAndRewindStepThroughTheShownListAndWrap() {
        List<String> all = shown();
        int last = all.size() - 1;
        // At least three stations, so the steps below reach different positions.
        assertTrue(last > 1);

        // a fresh install starts at the first station either way
        activity.rewindButton.performClick();
        // Five stations, last 4: rewind from none gives 0, forward 1, rewind twice 0 then a wrap
        // to 4, forward a wrap to 0.
        assertEquals(all.get(0), current());
        activity.forwardButton.performClick();
        assertEquals(all.get(1), current());
        assertEquals(1, position());
        activity.rewindButton.performClick();
        activity.rewindButton.performClick();
        assertEquals(all.get(last), current());
        assertEquals(last, position());
        activity.forwardButton.performClick();
        assertEquals(all.get(0), current());
        assertEquals(0, position());
    }

    @Test
    public void starredStationsShowInTheFavouritesMenuInTheOrderMarked() {
        List<String> all = shown();

        // no favourites yet: an empty list with its text, then all stations again
        menu.performIdentifierAction(R.id.menu_favourite_stations, 0);
        assertTrue(shown().isEmpty());
        assertEquals(View.VISIBLE, activity.emptyListText.getVisibility());
        assertTrue(activity.preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false));
        menu.performIdentifierAction(R.id.menu_favourite_stations, 0);
        assertEquals(all, shown());
        assertEquals(View.GONE, activity.emptyListText.getVisibility());

        // Row 2 is starred before row 0, so the favourites come in marked order 2, 0, not list
        // order.
        assertTrue(pressStar(2).starred);
        assertTrue(pressStar(0).starred);
        assertEquals(Arrays.asList(all.get(2), all.get(0)), names(activity.stationDatabase.getFavouriteStations()));

        menu.performIdentifierAction(R.id.menu_favourite_stations, 0);
        assertTrue(menu.findItem(R.id.menu_favourite_stations).isChecked());
        assertEquals(Arrays.asList(all.get(2), all.get(0)), shown());
        assertEquals(View.GONE, activity.emptyListText.getVisibility());

        // unstarring in the favourites view drops the station from it at once
        pressStar(0);
        assertEquals(Arrays.asList(all.get(0)), shown());
        assertEquals(Arrays.asList(all.get(0)), names(activity.stationDatabase.getFavouriteStations()));
    }

    @Test
    public void searchFiltersAndRemapsTheStoredPosition() {
        List<String> all = shown();
        assertEquals("Sample Chill Radio", all.get(4));
        // From a fresh install the first rewind gives 0 and the second wraps to 4, the Chill
        // station.
        activity.rewindButton.performClick();
        activity.rewindButton.performClick();
        assertEquals(4, position());

        // "c" ignoring case: Classics and Chill; the playing Chill moves to position 1
        search("C");
        // "C" ignoring case matches Classics at 3 and Chill at 4 only, and the stored position 4
        // becomes 1 in the filtered list.
        assertEquals(Arrays.asList(all.get(3), all.get(4)), shown());
        assertEquals(1, position());
        // forward steps through the filtered list and wraps there
        activity.forwardButton.performClick();
        // Forward from 1 wraps to 0 of the filtered list, which is Classics, all.get(3).
        assertEquals(all.get(3), current());
        assertEquals(0, position());

        search("pop");
        assertEquals(Arrays.asList(all.get(0)), shown());
        // The playing Classics is filtered out by "pop", so the stored position becomes -1.
        assertEquals(-1, position());

        search("");
        assertEquals(all, shown());
        // Clearing the query restores all stations, with Classics back at 3.
        assertEquals(3, position());
    }

    @Test
    public void volumeToggleShowsTheBarWhichSetsTheMusicVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.volumeToggleButton.performClick();
        assertEquals(View.VISIBLE, activity.volumeLayout.getVisibility());
        // The bar's max equals the stream's max, so each position is one volume index.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.volumeSeekBar.getMax());

        activity.volumeSeekBar.setProgress(3);
        // setProgress reaches the stream volume through the bar's listener.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // A volume-up key raises the stream by one step, from 3 to 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.volumeToggleButton.performClick();
        assertEquals(View.GONE, activity.volumeLayout.getVisibility());
    }

    @Test
    public void favouriteOrderSurvivesANewerStationList() throws Exception {
        List<String> all = shown();
        // Row 3 is starred before row 1, so the expected favourite order is 3, 1.
        pressStar(3);
        pressStar(1);

        // version 2 lists the stations backwards
        String json = new String(Files.readAllBytes(Paths.get("src/main/assets/singapore_radio_stations.json")),
                StandardCharsets.UTF_8).replace("\"stationDatabaseVersion\": 1", "\"stationDatabaseVersion\": 2");
        for (int i = 1; i <= 5; i++)
            json = json.replace("\"" + i + "\": {", "\"" + (10 - i) + "\": {");
        activity.storeStationsFromJson(json);

        List<String> reversed = new ArrayList<>(all);
        Collections.reverse(reversed);
        // getAllStations sorts by id, so a reversed list shows the rows were stored again in the
        // new order.
        assertEquals(reversed, names(activity.stationDatabase.getAllStations()));
        // Both favourites keep their stars and their marking order, 3 then 1, through the reload.
        assertEquals(Arrays.asList(all.get(3), all.get(1)), names(activity.stationDatabase.getFavouriteStations()));
        // The stored list version now follows the stored JSON's version, 2.
        assertEquals(2, activity.preferences.getInt("CURRENT_DATABASE_VERSION_INDEX", 0));
    }
}
