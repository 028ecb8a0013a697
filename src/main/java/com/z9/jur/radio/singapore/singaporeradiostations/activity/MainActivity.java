/*
 * Shows a list of radio stations and a control bar that plays, pauses, steps through and sets the
 * volume for them, alongside banner and interstitial ads and a rate-app prompt. Station data is
 * read from a bundled JSON asset into StationDatabase when its version is newer than the stored
 * one or the table is empty. It is then copied into stationAdapter.stations, either whole or as
 * favourites, and narrowed further by the search box. The current station's name, icon id, stream
 * address and list position live in SharedPreferences, and the click, search, menu and receiver
 * code share them through there. Playing means writing those values and starting
 * ForegroundMusicService through serviceIntent; two local broadcast receivers then update the play
 * icon, loading bar and song text. onCreate must run first, since it creates the preferences,
 * views, adapter, database and serviceIntent that the other methods use.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.station.database.StationDatabase;
import app.station.list.OnStationClickListener;
import app.station.list.OnStationPressListener;
import app.station.list.StationAdapter;
import app.station.list.StationViewHolder;
import app.station.listener.NoThanksListener;
import app.station.listener.RateAppListener;
import app.station.listener.StationDataCallback;
import app.station.listener.VolumeChangeListener;
import app.station.loader.PlayerStateTask;
import app.station.loader.StationDataLoader;
import com.radiostations.app.singapore.radio.online.model.RadioStation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.z9.jur.radio.singapore.singaporeradiostations.service.ServiceUtils;
import com.google.android.gms.ads.MobileAds;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.customView.VerticalSeekBar;
import com.z9.jur.radio.singapore.singaporeradiostations.service.ForegroundMusicService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click and press listener for the station rows, since onCreate passes this activity
 * to StationAdapter three times. It also handles clicks from the four control bar views registered
 * in onCreate.
 */
public class MainActivity extends AppCompatActivity implements OnStationClickListener,
        OnStationPressListener, View.OnClickListener {

    /**
     * Set by both search callbacks to the text now filtering the list, and set back to "" when the
     * query is cleared. Being static, it outlives an activity instance, which is why onDestroy
     * resets it.
     */
    public static String searchQuery = "";
    public RecyclerView stationList;
    public StationDatabase stationDatabase;
    /**
     * Its stations list is what the RecyclerView shows. Every stored
     * CURRENT_RADIO_STATION_POSITION_IN_LIST is an index into this list as it stands after the
     * favourites and search filters.
     */
    public StationAdapter stationAdapter;
    public StationDataLoader stationLoader;
    public SharedPreferences preferences;
    public View volumeLayout;
    public VerticalSeekBar volumeSeekBar;
    public ImageView selectedStationIcon;
    public TextView stationNameText;
    public TextView artistSongText;
    /**
     * Replaced by a newly executed PlayerStateTask on every play, in onCreate and onStart when the
     * service is running.
     */
    public PlayerStateTask metadataTask;
    /**
     * interstitialAd is first loaded from playStation once the play counter reaches 3.
     * sleepTimerInterstitialAd is loaded in onCreate and shown from the sleep timer menu item.
     */
    public InterstitialAd interstitialAd, sleepTimerInterstitialAd;
    /**
     * Built in onCreate and used for both startService and stopService. It carries no extras, so
     * the chosen station reaches the service only through the preferences that playStation writes.
     */
    public Intent serviceIntent;
    public ProgressBar loadingBar;
    public TextView emptyListText;
    public ImageView rewindButton, playPauseButton, forwardButton, volumeToggleButton;
    /**
     * Counts playStation calls in this activity instance only; it is not saved, so it starts at 0
     * each time the activity is created. It gates the rate-app dialog.
     */
    public int playCount = 0;
    /**
     * Handles broadcasts from the music service. Both extras default to false, so a broadcast
     * without them is treated as not paused and not buffering.
     */
    public BroadcastReceiver BroadcastBetweenMusicServiceAndMainActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //check if the music is paused
            boolean isPaused = intent.getBooleanExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_PAUSED",
                    false);
            if (playPauseButton != null) {
                if (isPaused) {
                    playPauseButton.setImageResource(R.drawable.ic_play_button);
                } else {
                    // A broadcast saying not paused still shows the play icon when the service is
                    // no longer running, so the icon follows the service's real state.
                    if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, getApplicationContext())) {
                        playPauseButton.setImageResource(R.drawable.ic_pause_button);
                    } else {
                        playPauseButton.setImageResource(R.drawable.ic_play_button);
                    }
                }
            }
            if (artistSongText != null) {
                // Resets the song line to the station name on every service broadcast; the
                // metadata receiver below replaces it once song details arrive.
                artistSongText.setText(preferences.getString("CURRENT_RADIO_STATION_NAME", ""));
            }
            updateStationDisplay();

            //check if the service is buffering
            boolean isBuffering = intent.getBooleanExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_BUFFERING",
                    false);
            // The loading bar shown by playStation stays visible until a broadcast arrives with
            // the buffering extra false.
            if (isBuffering) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Handles song details. The station name in the broadcast is compared with the stored current
     * station, so details that arrive for a station no longer playing are dropped.
     */
    public BroadcastReceiver BroadcastBetweenGetMetadataAndMainActivityReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("SetTextI18n")
        public void onReceive(Context context, Intent intent) {

            String songArtistName = intent.getStringExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_ARTIST_NAME");
            String songTitle = intent.getStringExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_TITLE_NAME");
            String currentStation = intent.getStringExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_CURRENT_STATION");

            // Both fields empty, or both the literal text "null", means no song is known. In that
            // case only the station name is shown, e.g. artist "null" with title "null" leaves the
            // line as the station name.
            if (!(songTitle == null) && !(songArtistName == null) &&
                    ((songTitle.equals("") && songArtistName.equals("")) || (songTitle.equals("null") && songArtistName.equals("null")))) {

                // Sets the text only when it differs from the stored name, so the marquee does not
                // restart on every broadcast.
                if (!artistSongText.getText().equals(preferences.getString("CURRENT_RADIO_STATION_NAME", ""))) {
                    artistSongText.setText(preferences.getString("CURRENT_RADIO_STATION_NAME", ""));
                }

                //show only the station name when no song info is available
                if (stationNameText.getVisibility() == View.VISIBLE) {
                    stationNameText.setVisibility(View.GONE);
                }
            } else {

                // getIdentifier looks up a drawable whose name is the stored icon id and returns 0
                // when none matches. In that case the station has no bundled icon and its name
                // text stands in.
                int stationResourceId = getResources().getIdentifier(preferences.getString("CURRENT_RADIO_STATION_ICON_ID", ""),
                        "drawable", getPackageName());

                //show the station name text when no station icon exists
                if (stationResourceId == 0 && stationNameText.getVisibility() == View.GONE) {
                    stationNameText.setVisibility(View.VISIBLE);
                }

                // All four conditions must hold: a station came with the broadcast, the text view
                // exists, the new text differs from what is shown, and the broadcast's station is
                // still the current one.
                if (!(currentStation == null) && !(artistSongText == null) &&
                        !artistSongText.getText().equals(songArtistName + " - " + songTitle) &&
                        currentStation.equals(preferences.getString("CURRENT_RADIO_STATION_NAME", "")) &&
                        !(songTitle == null)) {
                    // An empty title shows the artist alone. For example, artist "A" with title ""
                    // shows "A", while artist "A" with title "B" shows "A - B".
                    artistSongText.setText(songTitle.equals("") ? songArtistName : songArtistName + " - " + songTitle);
                }
            }
        }
    };

    /**
     * Tapping the station that is already current and playing works as a stop toggle. Any other
     * tap goes to playStation, which stops a running service itself before starting it again.
     */
    @Override
    public void onStationClick(RadioStation station, int listPosition) {
        boolean isSameStation = preferences.getString("CURRENT_RADIO_STATION_NAME", "")
                .equals(station.name);

        if (isSameStation && ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
            // ForegroundMusicService.paused is read as a static flag. It tells apart a service
            // that is playing from one that is running but paused.
            if (!ForegroundMusicService.paused) {
                loadingBar.setVisibility(View.GONE);
                stopService(serviceIntent);
                playPauseButton.setImageResource(R.drawable.ic_play_button);
                return;
            } else {
                // A paused service for the same station is stopped here, and playStation below
                // starts it afresh rather than resuming it.
                stopService(serviceIntent);
            }
        }
        playStation(station, listPosition);
    }

    /**
     * Toggles a station's favourite mark and saves it at once, so the database holds the only
     * lasting copy of the flag.
     */
    @Override
    public void onStationPress(RadioStation station, int listPosition) {
        //set the new value for station marked as favourite/unfavourite
        if (station.favourite == 0f) {
            station.favourite = 1f;
            // Favourite indexes come from a counter in preferences that only grows. For example, a
            // stored counter of 4 gives this station index 5 and stores 5; unmarking sets the
            // station to -1 but never lowers the counter.
            station.favouriteIndex = (preferences.getInt("SHARED_PREFERENCES_FAVOURITE_INDEX", 0) + 1);
            preferences.edit().putInt("SHARED_PREFERENCES_FAVOURITE_INDEX", station.favouriteIndex)
                    .apply();
        } else {
            station.favourite = 0f;
            station.favouriteIndex = -1;
        }

        //save the station info in database
        stationDatabase.saveStation(station);

        // In the favourites view the list is rebuilt from the database, so an unmarked station
        // drops out at once. The rebuild replaces the whole list, and no search filter is applied
        // to it.
        if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
            //refresh the list which display all favourite radio stations
            List<RadioStation> favouriteStations = stationDatabase.getFavouriteStations();
            stationAdapter.stations.clear();
            stationAdapter.stations.addAll(favouriteStations);
            stationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each branch either picks a station and its list index for the shared playStation call at the
     * end, or returns early. The volume branch always returns.
     */
    @Override
    public void onClick(View v) {
        RadioStation station = null;
        int listPosition = -1;
        // Play/pause: a playing service is stopped. A paused one, or no service at all, is
        // restarted from the station stored in preferences.
        if (v.getId() == R.id.layout_main_control_bar_ib_play_pause_button) {

            //start music service and display the corresponding song name
            if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
                if (!ForegroundMusicService.paused) {
                    loadingBar.setVisibility(View.GONE);
                    stopService(serviceIntent);
                    playPauseButton.setImageResource(R.drawable.ic_play_button);
                    return;
                } else {
                    // The paused service is stopped and the station is rebuilt from its stored
                    // name, icon id and address, so playStation restarts it with the same stored
                    // values.
                    stopService(serviceIntent);
                    station = new RadioStation(preferences.getString("CURRENT_RADIO_STATION_NAME", ""),
                            preferences.getString("CURRENT_RADIO_STATION_ICON_ID", ""),
                            preferences.getString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", ""));
                    listPosition = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);
                }
            } else {
                // With no service running, both a stored name and a stored icon id are needed to
                // know what to play; if either is empty the button does nothing.
                if (!preferences.getString("CURRENT_RADIO_STATION_NAME", "")
                        .equals("") &&
                        !preferences.getString("CURRENT_RADIO_STATION_ICON_ID", "")
                                .equals("")) {
                    station = new RadioStation(preferences.getString("CURRENT_RADIO_STATION_NAME", ""),
                            preferences.getString("CURRENT_RADIO_STATION_ICON_ID", ""),
                            preferences.getString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", ""));
                    listPosition = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);
                } else {
                    return;
                }
            }
        } else if (v.getId() == R.id.layout_main_control_bar_ib_forward_button) {
            // Steps to the next index of the list as shown, wrapping at the end. For example, when
            // stationAdapter.getItemCount() is 5, position 4 moves to 0. A stored position of -1 means no
            // station was chosen or it was filtered out, so stepping starts at index 0.
            if (!preferences.getString("CURRENT_RADIO_STATION_NAME", "").equals("") ||
                    stationAdapter.getItemCount() <= 0) {
                // The stored index refers to the list as it was filtered when the station was
                // picked or the search last changed. When that index plus one passes the end,
                // playback wraps to the top.
                int position = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);
                if (position != -1) {
                    position = position + 1;
                    if (position < stationAdapter.getItemCount()) {
                        station = stationAdapter.stations.get(position);
                        listPosition = position;
                    } else {
                        if (stationAdapter.getItemCount() > 0) {
                            station = stationAdapter.stations.get(0);
                            listPosition = 0;
                        } else {
                            return;
                        }
                    }
                } else {
                    if (stationAdapter.getItemCount() > 0) {
                        station = stationAdapter.stations.get(0);
                        listPosition = 0;
                    } else {
                        return;
                    }
                }
            } else {
                // Reached when no station name is stored and the list has items, so the first row
                // is played.
                if (stationAdapter.getItemCount() > 0) {
                    station = stationAdapter.stations.get(0);
                    listPosition = 0;
                } else {
                    return;
                }
            }
        } else if (v.getId() == R.id.layout_main_control_bar_iv_rewind_button) {
            // Steps back and wraps to the last index. For example, when stationAdapter.getItemCount() is 5,
            // position 0 moves to 4. With no station chosen, or a stored position of -1, it starts
            // at index 0.
            if (preferences.getString("CURRENT_RADIO_STATION_NAME", "").equals("") &&
                    stationAdapter.getItemCount() > 0) {
                station = stationAdapter.stations.get(0);
                listPosition = 0;
            } else {
                int position = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);
                if (position != -1) {
                    position = position - 1;
                    // Both bounds are checked because the stored index can point past a list that
                    // has since shrunk. For example, a stored 7 in a list of 5 gives 6, which
                    // fails, so the last index 4 is played.
                    if (position >= 0 && stationAdapter.getItemCount() > position) {
                        station = stationAdapter.stations.get(position);
                        listPosition = position;
                    } else {
                        if (stationAdapter.getItemCount() > 0) {
                            station = stationAdapter.stations.get(
                                    stationAdapter.getItemCount() - 1);
                            listPosition = stationAdapter.getItemCount() - 1;
                        } else {
                            return;
                        }
                    }
                } else {
                    if (stationAdapter.getItemCount() > 0) {
                        station = stationAdapter.stations.get(0);
                        listPosition = 0;
                    } else {
                        return;
                    }
                }
            }
        } else if (v.getId() == R.id.activity_main_iv_open_or_close_volume_bar) {

            // The maximum and current volume are reread from STREAM_MUSIC each time the panel
            // opens, so the seek bar matches volume changes made while it was hidden.
            if (volumeLayout.getVisibility() == View.GONE) {
                volumeLayout.setVisibility(View.VISIBLE);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    if (volumeSeekBar != null) {
                        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    }
                }
            } else {
                volumeLayout.setVisibility(View.GONE);
            }

            // The volume toggle never starts playback, so it returns before the shared play step.
            return;
        }

        //play a station
        if (station != null) {
            playStation(station, listPosition);
        }
    }

    /**
     * Playing a station takes these steps in order: stop any running service, record the station
     * in preferences, show loading, start the service, refresh the control bar, and start a new
     * metadata task. Ad and rate-dialog checks follow. The preferences must be written before
     * startService, because the intent carries nothing else.
     */
    public final void playStation(RadioStation station, int position) {
        //stop the service if it is running
        if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
            stopService(serviceIntent);
        }

        //update the values in the shared preferences for the current station
        preferences.edit().putString("CURRENT_RADIO_STATION_ICON_ID", station.iconId).apply();
        preferences.edit().putString("CURRENT_RADIO_STATION_NAME", station.name).apply();
        preferences.edit().putString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", station.urlAddress).apply();
        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", position).apply();

        //show loading progress bar
        loadingBar.setVisibility(View.VISIBLE);

        //start service
        startService(serviceIntent);

        //update the station label or name on the label
        updateStationDisplay();

        //display the station name in the song title text
        artistSongText.setText(preferences.getString("CURRENT_RADIO_STATION_NAME", ""));
        // Shows the pause icon at once, before the service confirms anything; the service receiver
        // may later switch it back.
        playPauseButton.setImageResource(R.drawable.ic_pause_button);

        // A new PlayerStateTask is created for every play, so the newest task belongs to the
        // station just chosen.
        metadataTask = null;
        metadataTask = new PlayerStateTask(this);
        metadataTask.execute();

        //display the interstitial ad when pressing play button at least 3 times
        int pressedPlayButtonCount = preferences.getInt("SHARED_PREFERENCES_PRESSED_PLAY_BUTTON_COUNT", -5);
        // The counter starts at -5 on a fresh install and is checked before it is raised. That
        // makes the ninth play the first to read 3: play one reads -5 and stores -4, and play nine
        // reads 3. After the branch where interstitialAd.isLoaded() is true, it is reset to 0 and then
        // raised to 1, so that branch comes up again every third play. When it is false, the
        // counter keeps climbing past 3 and every later play tries again.
        if (pressedPlayButtonCount >= 3) {

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                preferences.edit().putInt("SHARED_PREFERENCES_PRESSED_PLAY_BUTTON_COUNT", 0).apply();
                pressedPlayButtonCount = 0;
            } else {
                // Create an ad request.
                Bundle bundle = new Bundle();
                // Passed to the AdMob adapter as a network extra, so this request asks only for
                // ads rated G.
                bundle.putString("max_ad_content_rating", "G");

                AdRequest.Builder builder = new AdRequest.Builder();

                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

                AdRequest adRequestInterstitial = builder.build();

                // Start loading the interstitial ad in the background.
                interstitialAd.loadAd(adRequestInterstitial);
            }
        }

        //increase button play count and save the new value in shared preferences
        pressedPlayButtonCount = pressedPlayButtonCount + 1;
        preferences.edit().putInt("SHARED_PREFERENCES_PRESSED_PLAY_BUTTON_COUNT",
                pressedPlayButtonCount).apply();

        //display the rate app dialog after 5 times
        int startAppCount = preferences.getInt("SHARED_PREFERENCES_OPEN_APP_COUNT", 0);
        // Three conditions apply: at least five plays in this activity instance (playCount before
        // this play is added), more than five launches, and never shown before. For example, on
        // the sixth launch the sixth play of that session shows the dialog, when playCount is 5.
        if (playCount >= 5 && startAppCount > 5 &&
                !preferences.getBoolean("SHARED_PREFERENCES_SHOWED_RATE_APP_DIALOG", false)) {
            final Dialog rateAppDialog = new Dialog(MainActivity.this);
            rateAppDialog.setContentView(R.layout.dialog_rate_app);
            // A ColorDrawable of color 0 is fully transparent, so only the dialog layout's own
            // background shows.
            Objects.requireNonNull(rateAppDialog.getWindow()).setBackgroundDrawable(
                    new ColorDrawable(0));

            //create the object dialog content
            Button noThanksButton = rateAppDialog.findViewById(R.id.dialog_rate_app_btn_no_thanks);
            Button rateAppButton = rateAppDialog.findViewById(R.id.dialog_rate_app_btn_rate);

            RateAppListener rateListener = new RateAppListener(MainActivity.this, rateAppDialog);
            rateAppButton.setOnClickListener(rateListener);

            NoThanksListener noThanksListener = new NoThanksListener(MainActivity.this, rateAppDialog);
            noThanksButton.setOnClickListener(noThanksListener);

            // Not cancelable, so the back key and touches outside do not close it; closing is left
            // to the two buttons and their listeners.
            rateAppDialog.setCancelable(false);
            rateAppDialog.show();
            // Recorded as shown as soon as it appears, whichever button is chosen later, so it
            // appears at most once per install.
            preferences.edit().putBoolean("SHARED_PREFERENCES_SHOWED_RATE_APP_DIALOG", true).apply();
        }

        // Raised last, so the rate check above saw the count from before this play.
        playCount += 1;
    }

    /**
     * Order matters here: the theme before super.onCreate, preferences before anything reads them,
     * views and adapter before the station list is loaded, and receivers registered before the
     * loader starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView to apply to this window.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences("SingaporeRadioOnline",
                Context.MODE_PRIVATE);


        Context context = this.getApplicationContext();
        // Initialises the Mobile Ads SDK with the app id before any ad loads.
        MobileAds.initialize(context, getString(R.string.app_admob_id));
        AdView banner = findViewById(R.id.activity_main_av_top_banner);
        Bundle extraBundle = new Bundle();

        extraBundle.putString("max_ad_content_rating", "G");

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extraBundle);
        AdRequest adRequest = builder.build();
        // Each request built here carries the G content rating extra, as in playStation.
        banner.loadAd(adRequest);

        // Only the ad unit id is set here; the first load of this ad waits until playStation finds
        // the play counter at 3 or more.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.main_activity_interstitial_ad_unit_id));

        sleepTimerInterstitialAd = new InterstitialAd(this);
        sleepTimerInterstitialAd.setAdUnitId(getString(R.string.main_activity_interstitial_ad_unit_id_after_open_sleep_timer));

        // Create an sleep timer ad request.
        Bundle sleepTimerBundle = new Bundle();
        sleepTimerBundle.putString("max_ad_content_rating", "G");
        AdRequest.Builder builderSleepTimer = new AdRequest.Builder();

        builderSleepTimer.addNetworkExtrasBundle(AdMobAdapter.class, sleepTimerBundle);

        // Start loading the interstitial ad in the background.
        AdRequest adRequestSleepTimerInterstitial = builderSleepTimer.build();
        // The sleep timer ad starts loading now, so it may already be loaded when that menu item
        // is first chosen.
        sleepTimerInterstitialAd.loadAd(adRequestSleepTimerInterstitial);

        stationList = findViewById(R.id.activity_main_rv_radio_stations_list);
        // The dimension is given in pixels as a float and becomes the extra space below the last
        // row.
        stationList.addItemDecoration(new SpaceItemDecoration(getResources().getDimension(R.dimen.last_card_bottom_padding)));
        selectedStationIcon = findViewById(R.id.layout_main_control_bar_iv_selected_radio_icon);
        rewindButton = findViewById(R.id.layout_main_control_bar_iv_rewind_button);
        playPauseButton = findViewById(R.id.layout_main_control_bar_ib_play_pause_button);
        forwardButton = findViewById(R.id.layout_main_control_bar_ib_forward_button);
        volumeToggleButton = findViewById(R.id.activity_main_iv_open_or_close_volume_bar);
        volumeLayout = findViewById(R.id.activity_main_inc_volume_layout);
        volumeSeekBar = findViewById(R.id.layout_volume_seekbar_sk_change_volume);
        loadingBar = findViewById(R.id.layout_main_control_bar_pb_loading_bar);
        emptyListText = findViewById(R.id.activity_main_emtpy_list_textView);
        stationNameText = findViewById(R.id.layout_main_control_bar_tv_radio_station_name);
        artistSongText = findViewById(R.id.layout_main_control_bar_tv_artist_and_song_name);

        // The adapter gets this activity as its context and as both row listeners.
        stationAdapter = new StationAdapter(this, this, this);
        stationDatabase = new StationDatabase(this);

        // Retrieve the station data from assets
        String jsonData = null;
        // Reads the whole asset into one buffer sized from available(), then decodes it as UTF-8.
        try {
            InputStream is = getAssets().open("singapore_radio_stations.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonData = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // store the station data in the stationDatabase initially
        storeStationsFromJson(jsonData);

        // Fills the adapter from the database just updated above.
        loadStationList();
        // Setting both text views as selected is what lets a marquee ellipsize scroll, where the
        // layout sets one.
        artistSongText.setSelected(true);
        stationNameText.setSelected(true);
        artistSongText.setText(preferences.getString("CURRENT_RADIO_STATION_NAME", ""));
        rewindButton.setOnClickListener(MainActivity.this);
        playPauseButton.setOnClickListener(MainActivity.this);
        forwardButton.setOnClickListener(MainActivity.this);
        volumeToggleButton.setOnClickListener(MainActivity.this);
        rewindButton.setImageResource(R.drawable.ic_rewind_button);

        // On creation while music is already running, the icon follows the service's paused flag
        // and a metadata task starts so the song line fills in.
        if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
            playPauseButton.setImageResource(!ForegroundMusicService.paused ?
                    R.drawable.ic_pause_button : R.drawable.ic_play_button);

            metadataTask = null;
            metadataTask = new PlayerStateTask(this);
            metadataTask.execute();
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play_button);
        }

        forwardButton.setImageResource(R.drawable.ic_forward_button);
        // Created only here, so the service can be started or stopped only after onCreate has
        // reached this point.
        serviceIntent = new Intent(this, ForegroundMusicService.class);
        updateStationDisplay();

        //display the toolbar menu
        setSupportActionBar(findViewById(R.id.activity_main_toolbar_menu));

        //synchronize volume for device volume and application volume
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Syncs the seek bar with the device's music stream. VolumeChangeListener is given the
            // AudioManager for changes made on the bar.
            volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setOnSeekBarChangeListener(new VolumeChangeListener(this, audioManager));
        }

        //save the app launch count in shared preferences
        int appLaunchCount = preferences.getInt("SHARED_PREFERENCES_OPEN_APP_COUNT", 0);
        // Counts launches across sessions; playStation reads this count before showing the rate
        // dialog.
        appLaunchCount++;
        preferences.edit().putInt("SHARED_PREFERENCES_OPEN_APP_COUNT", appLaunchCount).apply();

        //listen to the broadcast transmitting messages from the music service
        LocalBroadcastManager.getInstance(this).registerReceiver(BroadcastBetweenMusicServiceAndMainActivityReceiver,
                new IntentFilter("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE"));

        //listen to the broadcast transmitting title of song from the metadata task
        LocalBroadcastManager.getInstance(this).registerReceiver(BroadcastBetweenGetMetadataAndMainActivityReceiver,
                new IntentFilter("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA"));

        //check for radio station list version
        stationLoader = new StationDataLoader(getString(R.string.url_app_version),
                getString(R.string.url_radio_stations_data),preferences.getInt(
                "CURRENT_DATABASE_VERSION_INDEX", 0));
        stationLoader.stationDataCallback = new StationDataCallback(this);
        stationLoader.execute();
    }

    /**
     * Rebuilds the station table from JSON unless the JSON version is not newer and the table
     * already has rows. For example, JSON version 3 with stored 3 and a full table returns early;
     * stored 2, or stored 3 with an empty table, rebuilds.
     */
    public final void storeStationsFromJson(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int stationDatabaseVersion = jsonObject.getJSONObject("singaporeRadio").getInt("stationDatabaseVersion");
            if (stationDatabaseVersion <= preferences.getInt("CURRENT_DATABASE_VERSION_INDEX", 0)) {
                //keep the stored stations when the database is up to date and not empty
                SQLiteDatabase database = this.stationDatabase.getWritableDatabase();
                long stationCount = DatabaseUtils.queryNumEntries(database, "station");
                // The writable handle is closed once the count is taken; later steps open their
                // own handles.
                database.close();
                if (stationCount != 0L) {
                    // Any row counts as up to date, so the stored data is kept and the stored
                    // version is not changed.
                    return;
                }
            }

            // Parse the json data store the new station data in the database
            JSONObject stationsObject = new JSONObject(jsonData).getJSONObject("singaporeRadio")
                    .getJSONObject("station");

            // The station object's keys are expected to be decimal integers, which give the list
            // order.
            Iterator<String> stationIndex = stationsObject.keys();

            //get the old list of favourite stations
            List<RadioStation> radioStations = this.stationDatabase.getFavouriteStations();

            //delete all station records from the database
            SQLiteDatabase writableDatabase = this.stationDatabase.getWritableDatabase();
            // A null where-clause deletes all rows of the station table.
            writableDatabase.delete("station", null, null);
            writableDatabase.close();

            //add all the new radio station from store json
            Map<Integer, RadioStation> newStationMap = new TreeMap<Integer, RadioStation>();
            while (stationIndex.hasNext()) {
                String stationNumber = stationIndex.next();
                JSONObject station = stationsObject.getJSONObject(stationNumber);

                final RadioStation radioStation = new RadioStation();
                radioStation.name = station.getString("name");
                radioStation.iconId = station.getString("iconUrlAddress");
                radioStation.urlAddress = station.getString("radioUrlAddress");
                // Every imported station starts unmarked, with favourite 0 and index -1; marks
                // come back only through the loop below.
                radioStation.favourite = 0f;
                radioStation.favouriteIndex = -1;

                //add radio stations in newStationMap to maintain the order in store radio station data
                newStationMap.put(Integer.valueOf(stationNumber), radioStation);
            }

            //add new station list into station table in the database
            this.stationDatabase.saveStations(new ArrayList<RadioStation>(newStationMap.values()));

            //add old favourite stations to the new station list
            for (RadioStation radioStation : radioStations) {
                radioStation.favourite = 1f;
                this.stationDatabase.saveStation(radioStation);
            }

            //save the new stationDatabaseVersion in shared preferences
            preferences.edit().putInt("CURRENT_DATABASE_VERSION_INDEX", stationDatabaseVersion).
                    apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Stores the given station data in the database of the given activity
    public static void storeStations(MainActivity activity, String jsonData) {
        activity.storeStationsFromJson(jsonData);
    }

    /**
     * Shows a dialog that cannot be dismissed. Update opens the store page from resources, and
     * close ends the whole process with System.exit(1).
     */
    public void showUpdateDialog() {
        final Dialog radioStationUpdateDialog = new Dialog(this);
        radioStationUpdateDialog.setContentView(R.layout.dialog_update_app);

        //create the object dialog content
        Button updateButton = radioStationUpdateDialog.findViewById(R.id.dialog_update_app_btn_update);
        Button closeButton = radioStationUpdateDialog.findViewById(R.id.dialog_update_app_btn_close);
        updateButton.setOnClickListener(view -> {
            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_app_url_address)));
            startActivity(updateIntent);
        });

        // System.exit ends the process, not just this activity, so the app closes fully.
        closeButton.setOnClickListener(view -> System.exit(1));

        radioStationUpdateDialog.setCancelable(false);
        radioStationUpdateDialog.show();
    }

    /**
     * Builds the menu, restores the favourites check mark from preferences, and wires the search
     * box.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //initialize the root menu
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Get the SearchView and set the query text listener.
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        //check whether the favourite stations list is selected
        boolean isFavouriteStationsSelected = preferences.getBoolean(
                "SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false);

        //assign the checked status for the menu favourite stations
        MenuItem menuFavouriteStations = menu.findItem(R.id.menu_favourite_stations);
        // The check mark mirrors the stored flag, which onOptionsItemSelected reads to tell which
        // way the toggle goes.
        if (!isFavouriteStationsSelected) {
            menuFavouriteStations.setChecked(false);
        } else {
            menuFavouriteStations.setChecked(true);
        }

        // Define the search action when changing the text query
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                List<RadioStation> stations;
                if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
                    stations = stationDatabase.getFavouriteStations();
                } else {
                    stations = stationDatabase.getAllStations();
                }

                if (newText == null || newText.length() == 0) {
                    stationAdapter.stations.clear();
                    stationAdapter.stations.addAll(stations);
                    stationAdapter.notifyDataSetChanged();
                    searchQuery = "";

                    //remember the position of the playing station
                    String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
                    // If the current station is not in the restored list, the stored index is left
                    // as it was.
                    for (int i = 0; i < stations.size(); i++) {
                        if (stations.get(i).name.toUpperCase().equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();

                            // Returning false lets SearchView carry on with its default handling.
                            return false;
                        }
                    }

                    return false;
                }

                List<RadioStation> filteredRadioStationList = new ArrayList<>();
                for (RadioStation station : stations) {
                    if (station.name.toUpperCase().contains(newText.toUpperCase())) {
                        filteredRadioStationList.add(station);
                    }
                }

                // With no current station the search loop is skipped, so the stored index becomes
                // -1 below.
                boolean isCurrentStationExistAfterFiltered = false;
                String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
                if (!currentStationName.equals("")) {
                    for (int i = 0; i < filteredRadioStationList.size(); i++) {
                        if (filteredRadioStationList.get(i).name.toUpperCase().equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                            isCurrentStationExistAfterFiltered = true;
                            break;
                        }
                    }
                }

                if (!isCurrentStationExistAfterFiltered) {
                    // -1 makes forward and rewind start again from index 0 of the filtered list.
                    preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
                }

                searchQuery = newText;
                stationAdapter.stations.clear();
                stationAdapter.stations.addAll(filteredRadioStationList);
                stationAdapter.notifyDataSetChanged();
                return false;
            }

            // Same rules as onQueryTextChange, applied to the submitted text.
            @Override
            public boolean onQueryTextSubmit(String query) {
                List<RadioStation> stations;
                if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
                    stations = stationDatabase.getFavouriteStations();
                } else {
                    stations = stationDatabase.getAllStations();
                }

                if (query == null || query.length() == 0) {
                    stationAdapter.stations.clear();
                    stationAdapter.stations.addAll(stations);
                    stationAdapter.notifyDataSetChanged();
                    searchQuery = "";

                    //remember the position of the playing station
                    String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
                    for (int i = 0; i < stations.size(); i++) {
                        if (stations.get(i).name.toUpperCase().equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();

                            return false;
                        }
                    }

                    return false;
                }

                List<RadioStation> filteredRadioStationList = new ArrayList<>();
                for (RadioStation station : stations) {
                    if (station.name.toUpperCase().contains(query.toUpperCase())) {
                        filteredRadioStationList.add(station);
                    }
                }

                boolean isCurrentStationExistAfterFiltered = false;
                String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
                if (!currentStationName.equals("")) {
                    for (int i = 0; i < filteredRadioStationList.size(); i++) {
                        if (filteredRadioStationList.get(i).name.toUpperCase().equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                            isCurrentStationExistAfterFiltered = true;
                            break;
                        }
                    }
                }

                if (!isCurrentStationExistAfterFiltered) {
                    preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();
                }

                searchQuery = query;
                stationAdapter.stations.clear();
                stationAdapter.stations.addAll(filteredRadioStationList);
                stationAdapter.notifyDataSetChanged();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The favourites item works as a toggle, and isChecked gives the state from before this click.
     * Switching views reloads the adapter from a new StationDatabase instance and stores the
     * current station's index in the new list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_favourite_stations) {
            if (!item.isChecked()) {
                preferences.edit().putBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", true).
                        apply();
                item.setChecked(true);
                StationDatabase database = new StationDatabase(this);
                List<RadioStation> favouriteStations = database.getFavouriteStations();
                stationAdapter.stations.clear();
                stationAdapter.stations.addAll(favouriteStations);
                stationAdapter.notifyDataSetChanged();

                // The empty-list text appears only in the favourites view when no station is
                // marked.
                if (stationAdapter.getItemCount() > 0) {
                    emptyListText.setVisibility(View.GONE);

                    //remember the position of the playing station
                    String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");

                    List<RadioStation> stations = stationAdapter.stations;
                    // Only a found station updates the stored index; if the current station is not
                    // a favourite, the old index is kept.
                    for (int i = 0; i < stations.size(); i++) {
                        if (stations.get(i).name.toUpperCase().equals(currentStationName.toUpperCase())) {
                            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                            break;
                        }
                    }

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) stationList.getLayoutManager();
                    if (linearLayoutManager != null) {
                        // Scrolls back to the top after switching to favourites.
                        linearLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                } else {
                    emptyListText.setVisibility(View.VISIBLE);
                }
            } else {
                preferences.edit().putBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false).
                        apply();
                item.setChecked(false);
                StationDatabase database = new StationDatabase(this);
                List<RadioStation> allStations = database.getAllStations();
                stationAdapter.stations.clear();
                stationAdapter.stations.addAll(allStations);
                stationAdapter.notifyDataSetChanged();
                // The all-stations view never shows the empty-list text.
                emptyListText.setVisibility(View.GONE);

                //remember the position of the selected station
                String currentStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");

                List<RadioStation> stations = stationAdapter.stations;
                for (int i = 0; i < stations.size(); i++) {
                    if (stations.get(i).name.toUpperCase().equals(currentStationName.toUpperCase())) {
                        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                        break;
                    }
                }
            }
        } else if (item.getItemId() == R.id.menu_privacy_policy) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy_url_address)));
            startActivity(browseIntent);
        } else if (item.getItemId() == R.id.menu_countdown_timer) {
            // The sleep timer screen is started first; the ad, if loaded, is shown over it. This
            // fallback request has no content rating extras, unlike the one built in onCreate.
            startActivity(new Intent(this, SleepTimerActivity.class));

            if (sleepTimerInterstitialAd.isLoaded()) {
                sleepTimerInterstitialAd.show();
            } else {
                // Create an sleep timer ad request.
                AdRequest adRequestAfterOpenSleepTimerInterstitial = new AdRequest.Builder().build();

                // Start loading the interstitial ad in the background.
                sleepTimerInterstitialAd.loadAd(adRequestAfterOpenSleepTimerInterstitial);
            }
        } else if (item.getItemId() == R.id.menu_more_apps) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.more_apps_url_address)));
            startActivity(browseIntent);
        } else if (item.getItemId() == R.id.menu_rate_app) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.google_play_app_url_address)));
            startActivity(browseIntent);
        }

        // The superclass call still runs for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the receivers registered in onCreate, the list's rows' among them, end with this screen
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BroadcastBetweenMusicServiceAndMainActivityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BroadcastBetweenGetMetadataAndMainActivityReceiver);
        for (StationViewHolder holder : stationAdapter.holders)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(holder.receiver);
        // The static query would otherwise carry into the next instance of this activity.
        searchQuery = "";
    }

    /**
     * Fills the adapter from favourites or all stations as the stored flag says, then sets a new
     * layout manager and the adapter on the list each time it runs.
     */
    public final void loadStationList() {
        if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false)) {
            List<RadioStation> favouriteStations = stationDatabase.getFavouriteStations();
            stationAdapter.stations.clear();
            stationAdapter.stations.addAll(favouriteStations);
            stationAdapter.notifyDataSetChanged();
            // The empty-list text depends on the favourites view; in the all-stations view it is
            // always hidden.
            if (stationAdapter.getItemCount() <= 0) {
                emptyListText.setVisibility(View.VISIBLE);
            } else {
                emptyListText.setVisibility(View.GONE);
            }
        } else {
            List<RadioStation> allStations = stationDatabase.getAllStations();
            stationAdapter.stations.clear();
            stationAdapter.stations.addAll(allStations);
            stationAdapter.notifyDataSetChanged();
            emptyListText.setVisibility(View.GONE);
        }

        //attach the list of radio stations to the recycler view
        stationList.setLayoutManager(new LinearLayoutManager(this));
        stationList.setAdapter(stationAdapter);
    }

    /**
     * Only while the volume panel is open, the volume keys move the seek bar one step and are
     * consumed by returning true. ProgressBar clamps progress to 0 to max, so pressing down at 0
     * stays at 0.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (volumeLayout != null && volumeLayout.getVisibility() != View.GONE) {

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
                return true;
            }

            // Other keys, and any key while the panel is hidden, go to the default handling.
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the activity as running in preferences, and onStop clears the mark. When music is
     * already playing, a new metadata task starts so the song line refreshes.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (preferences != null) {
            preferences.edit().putBoolean("SHARED_PREFERENCES_IS_MAIN_ACTIVITY_RUNNING", true).apply();
        }

        // Start the task fetching the metadata when the music service is running
        if (ServiceUtils.isServiceRunning(ForegroundMusicService.class, this)) {
            // A new task on each start, since onCreate does not run again when the activity
            // returns from the background.
            metadataTask = null;
            metadataTask = new PlayerStateTask(this);
            metadataTask.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (preferences != null) {
            preferences.edit().putBoolean("SHARED_PREFERENCES_IS_MAIN_ACTIVITY_RUNNING", false).apply();
        }
    }

    /**
     * Resolves the stored icon id as a drawable name. A match shows the icon and hides the name
     * text; no match shows the stored station name instead. An empty stored icon id leaves both
     * views unchanged.
     */
    public final void updateStationDisplay() {
        String stationIcon = preferences.getString("CURRENT_RADIO_STATION_ICON_ID", "");
        if (!stationIcon.equals("")) {
            int stationResourceId = getResources().getIdentifier(stationIcon, "drawable", getPackageName());
            if (stationResourceId != 0) {
                selectedStationIcon.setVisibility(View.VISIBLE); //show the station icon
                stationNameText.setVisibility(View.GONE); //hide the station name
                selectedStationIcon.setImageResource(stationResourceId);//load the station icon to selectedStationIcon widget
            } else {
                selectedStationIcon.setVisibility(View.GONE); //hide the station icon
                stationNameText.setVisibility(View.VISIBLE); // show the text name instead
                // Sets the text only when it differs, so the marquee does not restart.
                if (!stationNameText.getText().equals(preferences.getString("CURRENT_RADIO_STATION_NAME", ""))) {
                    stationNameText.setText(preferences.getString("CURRENT_RADIO_STATION_NAME", ""));  // show the text name instead
                }
            }
        }
    }

    /**
     * An inner class so it can read stationAdapter's current item count.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        public int bottomPadding;

        public SpaceItemDecoration(float bottomPadding) {
            // The cast drops the fraction, e.g. 24.7 pixels becomes 24.
            this.bottomPadding = (int) bottomPadding;
        }

        // adds the bottom padding below the last item of the list
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Adds the padding only to the row at the adapter's last index, so the final card
            // clears the bottom of the list.
            if (parent.getChildAdapterPosition(view) == stationAdapter.getItemCount() - 1) {
                outRect.bottom = bottomPadding;
            }
        }
    }
}
