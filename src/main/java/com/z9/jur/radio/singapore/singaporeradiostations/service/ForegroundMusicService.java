/*
 * Keeps an internet radio stream playing inside a foreground service and exposes play, pause,
 * next, previous and exit controls through a custom notification, headset and media buttons,
 * phone-call and noisy-audio events, and local broadcasts. The current station is not held in
 * memory: playStation writes its icon, name, URL and list position to the "SingaporeRadioOnline"
 * preferences, and startPlayer reads them back to build a fresh ExoPlayer. Next and previous
 * rebuild the station list from StationDatabase, filtered by MainActivity.searchQuery, and locate
 * the current station by name. The static playCount and paused flags are shared with receivers and
 * the notification builder, and onDestroy resets both. Buffering, pause state and the selected
 * station name are reported to the UI through LocalBroadcastManager.
 */
package com.z9.jur.radio.singapore.singaporeradiostations.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.common.collect.ImmutableList;
import app.station.database.StationDatabase;
import com.radiostations.app.singapore.radio.online.model.RadioStation;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.activity.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Runs as a started service only; onBind returns null, so other components drive it through
 * intents with notification actions or through the static helpers below.
 */
public class ForegroundMusicService extends Service {

    /**
     * Built once in onCreate and reused; each update swaps its contentView for a new RemoteViews
     * and reposts it under id 1, the same id passed to startForeground.
     */
    public Notification notification;
    /**
     * Replaced by a newly built player on every startPlayer call; the previous one is released
     * first.
     */
    public ExoPlayer player;
    /**
     * Counts players started since the last onDestroy. While it is 0, onStartCommand starts
     * playback from the stored station, so a command arriving while the stored URL is empty leaves
     * it at 0 and the next command tries again.
     */
    public static int playCount = 0;
    /**
     * Static so the receivers, the notification layout and every toggle read the same value; true
     * after pausePlayback, cleared by resumePlayback, startPlayer and onDestroy.
     */
    public static boolean paused = false;
    /**
     * Holds the current station under keys read and written throughout the class; it is assigned
     * in onCreate, so methods that use it assume onCreate has already run.
     */
    public SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both listeners are created in setupMediaControls and detached again in onDestroy.
     */
    public CallStateListener callStateListener;
    public NoisyAudioReceiver noisyReceiver;
    /**
     * Counts the device as online only when an active network exists and reports itself both
     * connected and available; with no active network the method returns false.
     */
    public static boolean isNetworkAvailable(ForegroundMusicService activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    /**
     * Tears down in the reverse of onCreate: releases the player, resets the shared static flags,
     * drops the noisy receiver and call listener, then either the media session or the older media
     * button registration, depending on the same API level check used when they were set up.
     */
    @Override
    public void onDestroy() {
        if (player != null) player.release();
        playCount = 0;
        paused = false;
        unregisterReceiver(noisyReceiver);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.setActive(false);
            mediaSession.release();
        } else {
            if (audioManager != null) audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaButtonReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(countDownReceiver);

        // Sends the literal text "null" as the selected station name so the list UI can clear its
        // highlight once playback has stopped.
        Intent broadCastMessageToMainActivity = new Intent("BROADCAST_BETWEEN_FOREGROUND_MUSIC_SERVICE_AND_STATION_VIEW_HOLDER");
        broadCastMessageToMainActivity.putExtra("BROADCAST_BETWEEN_FOREGROUND_MUSIC_SERVICE_AND_STATION_VIEW_HOLDER_SELECTED_STATION",
                "null");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastMessageToMainActivity);

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Calls startForeground straight away with a plain notification; the player controls are added
     * later, when onStartCommand replaces contentView.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notification = createNotification();
        startForeground(1, notification);
        preferences = this.getSharedPreferences("SingaporeRadioOnline", MODE_PRIVATE);
        // Failures while registering media controls are swallowed so that the service still starts
        // and can play.
        try {
            setupMediaControls();
        } catch (Exception exc) {
        }
        // Lets the countdown service stop playback by sending a broadcast with the stop flag set
        // to true.
        LocalBroadcastManager.getInstance(this).registerReceiver(countDownReceiver, new IntentFilter("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE"));
        // Below Lollipop there is no media session, so button presses reach the service through
        // this local broadcast instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            LocalBroadcastManager.getInstance(this).registerReceiver(mediaButtonReceiver, new IntentFilter("BROADCAST_BETWEEN_MEDIA_BUTTON_INTENT_RECEIVER_AND_FOREGROUND_MUSIC_SERVICE"));
    }

    /**
     * The first command after start begins playback and installs the custom control view; later
     * commands only dispatch the notification button action they carry, compared
     * case-insensitively.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (playCount == 0) {
            startPlayer();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notification == null)
                notification = createNotification();
            notification.contentView = buildNotificationView("");
            if (notificationManager != null)
                notificationManager.notify(1, notification);
        }
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("action_notification_exit")) exitService();
            else if (intent.getAction().equalsIgnoreCase("action_notification_play_pause")) {
                if (paused) resumePlayback();
                else pausePlayback();
            } else if (intent.getAction().equalsIgnoreCase("action_notification_fast_forward"))
                playNextStation();
            else if (intent.getAction().equalsIgnoreCase("action_notification_rewind"))
                playPreviousStation();
        }
        // Not restarted by the system after being killed; playback resumes only when the user
        // starts the service again.
        return START_NOT_STICKY;
    }

    /**
     * On Android O and later a notification channel is required; it is looked up first and only
     * created when missing, with low importance and no sound so that updates stay silent.
     */
    public final Notification createNotification() {
        NotificationManager notificationManagerCompat = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        String channelID = "Singapore radio stations channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManagerCompat.getNotificationChannel(channelID);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelID, "Singapore radio stations channel", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("Singapore radio stations channel");
                notificationChannel.setSound(null, null);
                notificationManagerCompat.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID);
            Intent openAppIntent = new Intent(this, MainActivity.class);
            openAppIntent.setAction("android.intent.action.MAIN");
            openAppIntent.addCategory("android.intent.category.LAUNCHER");
            // Tapping the notification body opens MainActivity the way the launcher does; flags
            // are 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openAppIntent, 0);

            notificationBuilder.setContentTitle("Singapore radio stations");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentText(getString(R.string.app_name));
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setTicker("Singapore radio stations");
            notification = notificationBuilder.build();
        } else {
            Intent openAppIntent = new Intent(this, MainActivity.class);
            openAppIntent.setAction("android.intent.action.MAIN");
            openAppIntent.addCategory("android.intent.category.LAUNCHER");
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, openAppIntent, 0);

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Singapore radio stations")
                    .setContentText("Radio stations")
                    .setContentIntent(pendingIntent);
            notification = builder.build();
        }
        return notification;
    }

    /**
     * Reacts only when the stop extra is true; a broadcast without it reads as false and is
     * ignored.
     */
    public BroadcastReceiver countDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            boolean stopMusic = intent.getBooleanExtra("BROADCAST_BETWEEN_COUNT_DOWN_TIMER_SERVICE_AND_FOREGROUND_MUSIC_SERVICE_STOP_MUSIC", false);
            if (stopMusic) stopMusicAndService(ForegroundMusicService.this);
        }
    };

    /**
     * Only does something below Lollipop and while the service is running; newer releases handle
     * buttons through the media session set up in setupMediaControls.
     */
    public BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return;
            if (!ServiceUtils.isServiceRunning(ForegroundMusicService.class, ForegroundMusicService.this.getApplicationContext()))
                return;
            // The message text is matched exactly against the case labels; any other value falls
            // through and does nothing.
            String message = intent.getStringExtra("BROADCAST_BETWEEN_MEDIA_BUTTON_INTENT_RECEIVER_AND_FOREGROUND_MUSIC_SERVICE_WIRELESS_STATE_MESSAGE");
            switch (message) {
                case "PLAY_OR_PAUSE_RADIO_STATION":
                    if (paused) resumePlayback();
                    else pausePlayback();
                    break;
                case "FAST_FOWARD_RADIO_STATION":
                    playNextStation();
                    break;
                case "REWIND_RADIO_STATION":
                    playPreviousStation();
                    break;
            }
        }
    };

    /**
     * Stops the current stream, persists the new station in four separate edits, then lets
     * startPlayer read them back; startPlayer depends on these values being written first.
     */
    public final void playStation(RadioStation station, int stationPosition) {
        if (player != null) player.stop();
        preferences.edit().putString("CURRENT_RADIO_STATION_ICON_ID", station.iconId).apply();
        preferences.edit().putString("CURRENT_RADIO_STATION_NAME", station.name).apply();
        preferences.edit().putString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", station.urlAddress).apply();
        preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", stationPosition).apply();
        startPlayer();
        broadcastPlaybackState();
    }

    /**
     * Uses stop rather than pause, so the live stream is dropped and resumePlayback must build a
     * new player that reconnects at the live position.
     */
    public final void pausePlayback() {
        if (player != null) player.stop();
        paused = true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Rebuilt after paused is set so the play/pause button shows the play icon.
        notification.contentView = buildNotificationView("");
        if (notificationManager != null) notificationManager.notify(1, notification);
        broadcastPlaybackState();
    }

    /**
     * Clears paused before startPlayer so the rebuilt notification shows the pause icon;
     * startPlayer also sets it to false once a URL is present.
     */
    public final void resumePlayback() {
        paused = false;
        startPlayer();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.contentView = buildNotificationView("");
        if (notificationManager != null) notificationManager.notify(1, notification);
        broadcastPlaybackState();
    }

    /**
     * Hides the buffering indicator before stopping, because once onDestroy runs no later state
     * will clear it.
     */
    public final void exitService() {
        broadcastBufferingState(false);
        this.stopSelf();
    }

    /**
     * Replays the stored station from scratch after a playback error; playStation rewrites the
     * same preference values and starts a new player, and the notification then shows the stored
     * icon.
     */
    public final void refreshNotification() {
        RadioStation station = new RadioStation();
        station.iconId = preferences.getString("CURRENT_RADIO_STATION_ICON_ID", "");
        station.name = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
        station.urlAddress = preferences.getString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", "");
        int stationPosition = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", 0);
        playStation(station, stationPosition);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.contentView = buildNotificationView(station.iconId);
        if (notificationManager != null) notificationManager.notify(1, notification);
    }

    /**
     * An empty icon id means the caller has no station at hand, so the stored icon is used
     * instead. Icon ids are drawable resource names; "default", an empty value or a name with no
     * matching drawable (getIdentifier returns 0) all show the default logo.
     */
    public final RemoteViews buildNotificationView(String stationIconId) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_small_player_service);
        if (stationIconId.equals("")) stationIconId = preferences.getString("CURRENT_RADIO_STATION_ICON_ID", "");
        if (stationIconId.equals("default") || stationIconId.equals("")) {
            remoteViews.setImageViewResource(R.id.notification_small_player_radio_icon,
                    R.drawable.ic_default_radio_station_logo);
        } else {
            int resourceId = getResources().getIdentifier(stationIconId, "drawable", getPackageName());
            if (resourceId != 0)
                remoteViews.setImageViewResource(R.id.notification_small_player_radio_icon, resourceId);
            else remoteViews.setImageViewResource(R.id.notification_small_player_radio_icon,
                    R.drawable.ic_default_radio_station_logo);
        }

        // The button shows the action a tap would take: play while paused, pause while playing.
        if (paused)
            remoteViews.setImageViewResource(R.id.notification_small_player_play_pause_button,
                    R.drawable.exo_controls_play);
        else remoteViews.setImageViewResource(R.id.notification_small_player_play_pause_button,
                R.drawable.exo_controls_pause);

        remoteViews.setImageViewResource(R.id.notification_small_player_rewind_button, R.drawable.exo_controls_rewind);
        remoteViews.setImageViewResource(R.id.notification_small_player_forward_button, R.drawable.exo_controls_fastforward);
        remoteViews.setImageViewResource(R.id.notification_small_player_exit_button, R.drawable.ic_close_white);

        // All four buttons share request code 1 and one intent object, but each PendingIntent is
        // created after the action is changed, and intents differing in action count as distinct
        // PendingIntents, so the buttons do not overwrite one another.
        Intent intent = new Intent(getApplicationContext(), ForegroundMusicService.class);
        //FAST FORWARD
        intent.setAction("action_notification_fast_forward");
        PendingIntent fastForwardIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_small_player_forward_button, fastForwardIntent);
        //PREVIOUS
        intent.setAction("action_notification_rewind");
        PendingIntent previousIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_small_player_rewind_button, previousIntent);
        //PLAY/PAUSE
        intent.setAction("action_notification_play_pause");
        PendingIntent playPauseIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_small_player_play_pause_button, playPauseIntent);
        //EXIT
        intent.setAction("action_notification_exit");
        PendingIntent exitIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_small_player_exit_button, exitIntent);
        return remoteViews;
    }

    /**
     * Does nothing beyond the station-name broadcast when no URL is stored, so no player is built
     * and playCount does not grow.
     */
    public final void startPlayer() {
        SharedPreferences sharedPreferences = getSharedPreferences("SingaporeRadioOnline", MODE_PRIVATE);
        String stationName = sharedPreferences.getString("CURRENT_RADIO_STATION_NAME", "");

        // Tells the list UI which station name to highlight before the stream starts; an empty
        // name is sent when nothing is stored.
        Intent broadCastMessageToMainActivity = new Intent("BROADCAST_BETWEEN_FOREGROUND_MUSIC_SERVICE_AND_STATION_VIEW_HOLDER");
        broadCastMessageToMainActivity.putExtra("BROADCAST_BETWEEN_FOREGROUND_MUSIC_SERVICE_AND_STATION_VIEW_HOLDER_SELECTED_STATION",
                stationName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastMessageToMainActivity);

        String url = sharedPreferences.getString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", "");
        if (!url.equals("")) {
            Uri uri = Uri.parse(url);
            Context context = getApplicationContext();
            String country = Util.getCountryCode(this);
            // The library table gives, per country code, five indexes into its per-network bitrate
            // estimate tables; an unknown country or an empty entry falls back to index 2 for all
            // five.
            ImmutableList<Integer> levels = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_COUNTRY_GROUPS.get(country);
            if (levels == null) levels = ImmutableList.of();
            if (levels.isEmpty()) {
                levels =
                        ImmutableList.of(2, 2, 2, 2, 2);
            }
            // Each key receives the estimate picked by one of the levels: levels.get(0) selects
            // from the WiFi table and also feeds key 7, get(1) the 2G table, get(2) 3G, get(3) 4G
            // and get(4) 5G NSA, while key 0 is fixed at 1,000,000. With the fallback levels,
            // every lookup uses index 2 of its table.
            Map<Integer, Long> initialBitrateEstimates = new HashMap<>(6);
            initialBitrateEstimates.put(0, 1000000L);
            initialBitrateEstimates.put(2, DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_WIFI.get(levels.get(0)));
            initialBitrateEstimates.put(3, DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_2G.get(levels.get(1)));
            initialBitrateEstimates.put(4, DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_3G.get(levels.get(2)));
            initialBitrateEstimates.put(5, DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_4G.get(levels.get(3)));
            initialBitrateEstimates.put(9, DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_5G_NSA.get(levels.get(4)));
            initialBitrateEstimates.put(7, DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATES_WIFI.get(levels.get(0)));
            // The meter resets its estimate when the network type changes, so a switch between
            // WiFi and mobile starts again from the initial values above.
            DefaultBandwidthMeter.Builder bandwidthMeterBuilder = new DefaultBandwidthMeter.Builder(context)
                    .setSlidingWindowMaxWeight(DefaultBandwidthMeter.DEFAULT_SLIDING_WINDOW_MAX_WEIGHT).setResetOnNetworkTypeChange(true);
            for (Map.Entry<Integer, Long> estimate : initialBitrateEstimates.entrySet())
                bandwidthMeterBuilder.setInitialBitrateEstimate(estimate.getKey(), estimate.getValue());
            DefaultBandwidthMeter bandwidthMeter = bandwidthMeterBuilder.build();

            // The new player is built before the old one is released, and the field is then
            // pointed at the new instance.
            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context);
            SimpleExoPlayer simpleExoPlayer = playerBuilder.build();
            if (player != null) player.release();
            player = simpleExoPlayer;

            // The user agent has the form class simple name, "/", app version name or "?" when the
            // package lookup fails, " (Linux;Android ", the OS release, ") ", then the fixed
            // library tag; for example "ForegroundMusicService/? (Linux;Android " followed by the
            // release and the tag.
            String packageName = ForegroundMusicService.class.getSimpleName();
            String versionName;
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException exception) {
                versionName = "?";
            }
            String androidRelease = Build.VERSION.RELEASE;
            StringBuilder sb = new StringBuilder();
            sb.append(packageName).append("/").append(versionName);
            sb.append(" (Linux;Android ").append(androidRelease);
            sb.append(") ");
            sb.append("ExoPlayerLib/2.12.1");
            String useragent = sb.toString();

            DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this, useragent, bandwidthMeter);
            // HLS is chosen when the URL ends in ".m3u8" or the stored station name equals one
            // fixed name; every other URL is played as a progressive stream.
            if (url.endsWith(".m3u8") || sharedPreferences.getString("CURRENT_RADIO_STATION_NAME", "").equals("Radio Masti 24x7")) { //It`s HLS Source
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(factory);
                MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
                mediaItemBuilder.setUri(uri);
                HlsMediaSource hlsSource = hlsFactory.createMediaSource(mediaItemBuilder.build());
                player.setMediaSource(hlsSource);
            } else { //It`s progressive source
                // A progressive source needs an extractor factory to detect the container format,
                // plus the DRM manager that the provider returns for this media item and the
                // default policy for load errors.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                DefaultDrmSessionManagerProvider drmSessionManagerProvider = new DefaultDrmSessionManagerProvider();
                DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
                mediaItemBuilder.setUri(uri);
                MediaItem mediaItem = mediaItemBuilder.build();
                // Throws if the item was built without playback properties; they exist here
                // because a URI was set on the builder.
                com.google.android.exoplayer2.util.Assertions.checkNotNull(mediaItem.playbackProperties);
                DrmSessionManager drmSessionManager = drmSessionManagerProvider.get(mediaItem);
                ProgressiveMediaSource mediaSource =
                        new ProgressiveMediaSource.Factory(
                                factory,
                                extractorsFactory)
                                .setDrmSessionManager(drmSessionManager)
                                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                                .setContinueLoadingCheckIntervalBytes(ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES)
                                .createMediaSource(mediaItem);

                player.setMediaSource(mediaSource);
            }

            // Playback starts as soon as the source is ready; the counter and the paused flag are
            // only updated after playback has been requested.
            player.prepare();
            player.setPlayWhenReady(true);
            playCount++;
            paused = false;
            // Attached to the freshly built player each time, so every station switch gets its own
            // listener on its own player.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // While buffering with no network, a toast is shown and the buffering indicator is
                    // left as it was. Ready clears the indicator.
                    if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                        if (!isNetworkAvailable(ForegroundMusicService.this)) {
                            Toast.makeText(getApplicationContext(), "Check your internet connection", Toast.LENGTH_LONG).show();
                            return;
                        }
                        broadcastBufferingState(true);
                    } else if (player.getPlaybackState() == Player.STATE_READY) broadcastBufferingState(false);
                }

                // A paused player is stopped on purpose, so errors reported while paused are
                // ignored instead of restarting the stream.
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    if (paused) return; //Cancel refresh while pausing
                    // Without a network the stored station is retried at once; this calls
                    // refreshNotification, which builds a new player whose own listener handles
                    // any further error.
                    if (!isNetworkAvailable(ForegroundMusicService.this)) refreshNotification();
                    else {
                        try {
                            // Android refuses network calls on the main thread, so the probe runs
                            // on its own thread while this one waits for the response code.
                            FutureTask<Integer> probe = new FutureTask<>(() -> {
                                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                                return con.getResponseCode();
                            });
                            new Thread(probe).start();
                            // get blocks this thread until the probe thread finishes; a connection
                            // failure raises an exception that lands in the catch below and stops
                            // the service.
                            int responseCode = probe.get();
                            // Only exactly 200 counts as a reachable stream and triggers a retry;
                            // any other code, such as a 404 or a redirect, hides the buffering
                            // indicator and stops the service.
                            if (responseCode == 200) refreshNotification();
                            else {
                                broadcastBufferingState(false);
                                stopSelf();
                            }
                        } catch (Exception exception) {
                            broadcastBufferingState(false);
                            stopSelf();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shares its action with broadcastPlaybackState; receivers tell the two apart by which extra
     * the intent carries.
     */
    public final void broadcastBufferingState(boolean isBuffering) {
        Intent broadCastMessageToMainActivity = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE");
        broadCastMessageToMainActivity.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_BUFFERING",
                isBuffering);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadCastMessageToMainActivity);
    }

    /**
     * Reports the current value of the static paused flag, so callers send it after changing that
     * flag.
     */
    public final void broadcastPlaybackState() {
        Intent broadCastMessageToMainActivity = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE");
        broadCastMessageToMainActivity.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_MUSIC_SERVICE_IS_PAUSED",
                paused);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadCastMessageToMainActivity);
    }

    public AudioManager audioManager;
    public ComponentName mediaButtonComponent;
    public MediaSession mediaSession;

    /**
     * Lets code that only holds a service reference stop it the same way exitService does.
     */
    public static void stopMusicAndService(ForegroundMusicService service) {
        service.broadcastBufferingState(false);
        service.stopSelf();
    }

    /**
     * Registers four sources of control: audio-becoming-noisy broadcasts, phone call state, and on
     * Lollipop and later a media session that handles both media buttons and transport controls,
     * or below Lollipop a media button receiver component registered with AudioManager.
     */
    public final void setupMediaControls() {
        noisyReceiver = new NoisyAudioReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);
        // Only the ringing state pauses; nothing resumes playback when a call ends.
        callStateListener = new CallStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Button and transport events from the session go to a MediaSessionCallback built with
            // this service; the session is active until onDestroy releases it.
            MediaSessionCallback callback = new MediaSessionCallback(this);
            mediaSession = new MediaSession(this, "MusicService");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(callback);
            mediaSession.setActive(true);
        } else {
            // audioManager and mediaButtonComponent are only assigned on this branch, and
            // onDestroy reads them on the matching branch.
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mediaButtonComponent = new ComponentName(this, MediaButtonIntentReceiver.class);
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        }
    }

    /**
     * Pauses on an incoming call via the static helper, which calls the same pausePlayback used by
     * the notification.
     */
    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_RINGING)
                pausePlayback(ForegroundMusicService.this);
        }
    }

    /**
     * Pauses when audio is about to switch to the speaker, checking the action before acting.
     */
    public class NoisyAudioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                pausePlayback(ForegroundMusicService.this);
        }
    }

    /**
     * These static wrappers let other classes that hold the service trigger next, previous and
     * pause without calling the instance methods directly.
     */
    public static void playNextStation(ForegroundMusicService service) {
        service.playNextStation();
    }

    public static void playPreviousStation(ForegroundMusicService service) {
        service.playPreviousStation();
    }

    public static void pausePlayback(ForegroundMusicService service) {
        service.pausePlayback();
    }

    /**
     * Builds the list the user sees (favourites or all stations, filtered by the search text),
     * finds the current station in it by name and plays the one after it, wrapping to the first at
     * the end.
     */
    public final void playNextStation() {
        StationDatabase stationDatabase = new StationDatabase(this);
        List<RadioStation> radioStationDatabaseList;
        if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false))
            radioStationDatabaseList = stationDatabase.getFavouriteStations();
        else
            radioStationDatabaseList = stationDatabase.getAllStations();

        // Station names are kept when they contain the search text, ignoring case; an empty query
        // keeps every station.
        List<RadioStation> filter = new ArrayList<>();
        for (RadioStation station : radioStationDatabaseList)
            if (station.name.toUpperCase().contains(MainActivity.searchQuery.toUpperCase()))
                filter.add(station);

        // The stored position is recomputed from the name because the filtered list may have
        // changed since it was saved; an empty name or no match stores -1.
        String currentRadioStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
        boolean isCurrentStationFound = false;
        if (!currentRadioStationName.equals(""))
            for (int i = 0; i < filter.size(); i++) {
                String currentSearchingRadioStationName = filter.get(i).name;
                if (currentSearchingRadioStationName.toUpperCase().equals(currentRadioStationName.toUpperCase())) {
                    isCurrentStationFound = true;
                    preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                    break;
                }
            }
        if(!isCurrentStationFound)
            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();

        String iconId = "";
        if (filter.size() > 0) {
            // Example with 3 filtered stations: current index 1 plays index 2; current index 2 has
            // no next entry (3 is not less than 3), so playback wraps to index 0; a position of -1
            // also starts at index 0.
            int position = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);
            if (position != -1) {
                if (filter.size() > position + 1) {
                    RadioStation station = filter.get(position + 1);
                    playStation(station, position + 1);
                    iconId = station.iconId;
                } else {
                    if (filter.size() > 0) {
                        RadioStation station = filter.get(0);
                        playStation(station, 0);
                        iconId = station.iconId;
                    }
                }
            } else {
                if (filter.size() > 0) {
                    RadioStation station = filter.get(0);
                    playStation(station, 0);
                    iconId = station.iconId;
                }
            }
        }
        // With an empty list nothing plays and iconId stays empty, so the notification falls back
        // to the stored icon.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.contentView = buildNotificationView(iconId);
        if (notificationManager != null) notificationManager.notify(1, notification);
    }

    /**
     * Mirrors playNextStation but steps backwards, wrapping from the first station to the last.
     */
    public final void playPreviousStation() {
        StationDatabase stationDatabase = new StationDatabase(this);
        List<RadioStation> radioStationDatabaseList;
        if (preferences.getBoolean("SHARED_PREFERENCES_IS_FAVOURITE_STATIONS_SELECTED", false))
            radioStationDatabaseList = stationDatabase.getFavouriteStations();
        else
            radioStationDatabaseList = stationDatabase.getAllStations();

        List<RadioStation> filter = new ArrayList<>();
        for (RadioStation station : radioStationDatabaseList)
            if (station.name.toUpperCase().contains(MainActivity.searchQuery.toUpperCase()))
                filter.add(station);

        String currentRadioStationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
        boolean isCurrentStationFound = false;
        if (!currentRadioStationName.equals(""))
            for (int i = 0; i < filter.size(); i++) {
                String currentSearchingRadioStationName = filter.get(i).name;
                if (currentSearchingRadioStationName.toUpperCase().equals(currentRadioStationName.toUpperCase())) {
                    isCurrentStationFound = true;
                    preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", i).apply();
                    break;
                }
            }
        if(!isCurrentStationFound)
            preferences.edit().putInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1).apply();

        String iconId = "";
        if (filter.size() > 0) {
            int position = preferences.getInt("CURRENT_RADIO_STATION_POSITION_IN_LIST", -1);
            if (position != -1) {
                // Example with 4 filtered stations: current index 2 plays index 1; current index 0
                // gives -1, which fails the lower bound, so the last station at index 3 plays; a
                // position of -1 also jumps to index 3.
                if (filter.size() > position - 1 && position - 1 >= 0) {
                    RadioStation station = filter.get(position - 1);
                    playStation(station, position - 1);
                    iconId = station.iconId;
                } else {
                    if (filter.size() > 0) {
                        RadioStation station = filter.get(filter.size() - 1);
                        playStation(station, filter.size() - 1);
                        iconId = station.iconId;
                    }
                }
            } else {
                if (filter.size() > 0) {
                    RadioStation station = filter.get(filter.size() - 1);
                    playStation(station, filter.size() - 1);
                    iconId = station.iconId;
                }
            }
        }
        // As in playNextStation, an empty list leaves iconId empty and the stored icon is shown.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.contentView = buildNotificationView(iconId);
        if (notificationManager != null)
            notificationManager.notify(1, notification);
    }

    /**
     * Repeated key events, and events other than a key-down, are ignored. The headset
     * hook, play, pause, play/pause and stop all toggle between pausing and
     * resuming.
     */
    public final void handleMediaKey(KeyEvent keyEvent, int action, int keyCode) {
        if (keyEvent.getRepeatCount() != 0 || action != KeyEvent.ACTION_DOWN) return;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (paused) resumePlayback();
                else pausePlayback();
                return;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (paused) resumePlayback();
                else pausePlayback();
                return;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (paused) resumePlayback();
                else pausePlayback();
                return;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (paused) resumePlayback();
                else pausePlayback();
                return;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (paused) resumePlayback();
                else pausePlayback();
                return;
            // Next and previous step through the same filtered list as the notification buttons,
            // wrapping at either end.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                playNextStation();
                return;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                playPreviousStation();
        }
    }

    /**
     * Static entry point so a caller holding the service reference can forward a key event
     * together with its action and key code.
     */
    public static void handleMediaKey(ForegroundMusicService service, KeyEvent keyEvent, int action, int keyCode) {
        service.handleMediaKey(keyEvent, action, keyCode);
    }
}
