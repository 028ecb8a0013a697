/*
 * Drives MainActivity under Robolectric against a local server whose response files each test
 * writes into the folder that StandIn.start returns. The helper serve writes or deletes one file,
 * and serveVersions builds the version JSON. The helper launch builds the activity and pumps the
 * main looper until its stationLoader task has finished, so every assertion after launch sees the
 * result of the remote check. The @Before and @After pair gives each test a freshly started
 * server. In the first test the second launch still sees the favourite chosen in the first, read
 * back through the station database.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.z9.jur.radio.singapore.singaporeradiostations.activity.MainActivityStartTest.names;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.StandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * With the stand-in server: the remote station-list update and the update dialog, the rate dialog, the menu
 * links and the play counter of the interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class StationUpdateTest {

    /**
     * Folder returned by StandIn.start; serve writes the served files here, so it is only usable
     * between startServer and stopServer.
     */
    Path folder;

    @Before
    public void startServer() throws Exception {
        folder = StandIn.start();
    }

    @After
    public void stopServer() {
        StandIn.stop();
    }

    /**
     * A null content deletes the file so that request fails, and deleteIfExists keeps an already
     * missing file from throwing; otherwise the UTF-8 bytes replace any earlier file of that name.
     */
    void serve(String file, String content) throws Exception {
        if (content == null)
            Files.deleteIfExists(folder.resolve(file));
        else
            Files.write(folder.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    void serveVersions(int versionCode, int stationDatabaseVersion) throws Exception {
        // Built by concatenation, e.g. serveVersions(1, 2) serves {"versionCode": 1,
        // "stationDatabaseVersion": 2}.
        serve("app_version.json", "{\"versionCode\": " + versionCode + ", \"stationDatabaseVersion\": "
                + stationDatabaseVersion + "}");
    }

    // starts MainActivity and waits until its station-list check has reached the callback
    MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At most 200 rounds of idling the main looper and sleeping 50 ms, about 10 s, since the
        // task works on its own thread and its callback needs the looper; the loop ends early once
        // the status is FINISHED.
        for (int i = 0; i < 200 && activity.stationLoader.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails here rather than handing back an activity whose check has not finished.
        assertEquals(AsyncTask.Status.FINISHED, activity.stationLoader.getStatus());
        return activity;
    }

    Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already closed, so isShowing filters those
        // out; null means no dialog is up.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void assertOpened(MainActivity activity, int url) {
        // getNextStartedActivity consumes the intent, so each call checks the next launched page
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(url), intent.getDataString());
    }

    @Test
    public void newerStationListReplacesTheShownOneKeepingFavourites() throws Exception {
        // Versions 1 and 1 ask for nothing, so the five stations of the shipped asset list stay
        // and no dialog appears.
        serveVersions(1, 1);
        MainActivity activity = launch();
        List<String> asset = names(activity.stationAdapter.stations);
        assertEquals(5, asset.size());
        assertNull(shownDialog());
        // Pressing the third station makes it a favourite, which the second launch must keep.
        activity.onStationPress(activity.stationAdapter.stations.get(2), 2);

        // Raising stationDatabaseVersion to 2 makes the next launch fetch the served list, which
        // holds the same five stations first and one more.
        serveVersions(1, 2);
        activity = launch();
        List<String> updated = names(activity.stationAdapter.stations);
        assertEquals(6, updated.size());
        // The new station is appended: the first five names match the old list in the same order.
        assertEquals(asset, updated.subList(0, 5));
        assertEquals(Arrays.asList(asset.get(2)), names(activity.stationDatabase.getFavouriteStations()));
        assertNull(shownDialog());
    }

    @Test
    public void failedRequestsLeaveTheList() throws Exception {
        // Four failures: a version body cut short, a missing version file, a missing list while
        // version 3 asks for it, and an empty list. The first case would ask for an app update if
        // it parsed, so the absent dialog also shows that malformed JSON is dropped whole.
        String[][] cases = {{"{\"versionCode\": 2, \"stationDatabaseVersion\": 3", "x"}, {null, "x"},
                {"{\"versionCode\": 1, \"stationDatabaseVersion\": 3}", null},
                {"{\"versionCode\": 1, \"stationDatabaseVersion\": 3}", "{\"singaporeRadio\": []}"}};
        for (String[] failure : cases) {
            serve("app_version.json", failure[0]);
            serve("singapore_radio_stations.json", failure[1]);
            MainActivity activity = launch();
            assertEquals(5, activity.stationAdapter.stations.size());
            // The stored database version index stays at 1, so a failed fetch never records the
            // newer version.
            assertEquals(1, activity.preferences.getInt("CURRENT_DATABASE_VERSION_INDEX", 0));
            assertNull(shownDialog());
        }
    }

    @Test
    public void outdatedAppShowsTheUpdateDialogWhoseUpdateOpensTheStorePage() throws Exception {
        // versionCode 2 is above the app's own, so launch shows the update dialog, whose update
        // button must open the store page.
        serveVersions(2, 1);
        MainActivity activity = launch();
        shownDialog().findViewById(R.id.dialog_update_app_btn_update).performClick();
        assertOpened(activity, R.string.google_play_app_url_address);
    }

    @Test
    public void rateDialogShowsOnceOnTheSixthPlayOfTheSixthLaunch() throws Exception {
        // Starts the open count at 5 in the SingaporeRadioOnline preferences, so this launch is
        // the sixth.
        RuntimeEnvironment.getApplication().getSharedPreferences("SingaporeRadioOnline", Context.MODE_PRIVATE)
                .edit().putInt("SHARED_PREFERENCES_OPEN_APP_COUNT", 5).apply();
        MainActivity activity = launch();
        // Five plays show nothing; the dialog waits for the sixth.
        for (int play = 1; play <= 5; play++)
            activity.forwardButton.performClick();
        assertNull(shownDialog());

        activity.forwardButton.performClick();
        Dialog rate = shownDialog();
        rate.findViewById(R.id.dialog_rate_app_btn_rate).performClick();
        // Rating closes the dialog and opens the store page.
        assertFalse(rate.isShowing());
        assertOpened(activity, R.string.google_play_app_url_address);

        // Once rated, the stored flag keeps the dialog from coming back on later plays.
        activity.forwardButton.performClick();
        assertNull(shownDialog());

        // without the stored flag it would show again: No thanks only closes it
        activity.preferences.edit().putBoolean("SHARED_PREFERENCES_SHOWED_RATE_APP_DIALOG", false).apply();
        activity.forwardButton.performClick();
        Dialog again = shownDialog();
        // Reference check: a new dialog was built, not the earlier one shown again.
        assertTrue(again != rate);
        again.findViewById(R.id.dialog_rate_app_btn_no_thanks).performClick();
        assertFalse(again.isShowing());
        // No thanks starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuLinksOpenTheirPages() throws Exception {
        MainActivity activity = launch();
        // Pairs of menu item id and the URL string it must open, checked in order.
        int[][] links = {{R.id.menu_privacy_policy, R.string.privacy_policy_url_address},
                {R.id.menu_more_apps, R.string.more_apps_url_address},
                {R.id.menu_rate_app, R.string.google_play_app_url_address}};
        for (int[] link : links) {
            shadowOf(activity).clickMenuItem(link[0]);
            assertOpened(activity, link[1]);
        }
    }

    @Test
    public void playCounterKeepsRisingWhileNoInterstitialIsLoaded() throws Exception {
        MainActivity activity = launch();
        // Seeded at 3 after launch, so two plays must bring it to 5.
        activity.preferences.edit().putInt("SHARED_PREFERENCES_PRESSED_PLAY_BUTTON_COUNT", 3).apply();
        activity.forwardButton.performClick();
        activity.forwardButton.performClick();
        // no ad fills here, so the counter is not reset and every play tries again
        assertEquals(5, activity.preferences.getInt("SHARED_PREFERENCES_PRESSED_PLAY_BUTTON_COUNT", 0));
    }
}
