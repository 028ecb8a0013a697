/*
 * Reads the stored station's current song off the main thread, then on the main thread splits it
 * into artist and title and sends it by local broadcast. Station name and URL are taken from
 * shared preferences once, in the constructor, so a changed station needs a new task. Each task
 * schedules its own successor, and the activity's metadataTask field names the live one, so
 * putting another task there ends the old chain.
 */
package app.station.loader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.z9.jur.radio.singapore.singaporeradiostations.service.ServiceUtils;

import com.z9.jur.radio.singapore.singaporeradiostations.activity.MainActivity;
import com.z9.jur.radio.singapore.singaporeradiostations.service.ForegroundMusicService;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * PlayerStateTask
 * reads the stored station's stream once with "Icy-MetaData: 1", takes StreamTitle from the
 * metadata block after icy-metaint bytes and broadcasts it, split at " - ", with the station name
 * it was read for. A stream without metadata gives an empty artist and title. The next read is a
 * new task posted after REFRESH_DELAY, so the serial executor is never held; it is posted while
 * the main activity runs, the music service runs, the station is unchanged and this is still the
 * activity's metadata task.
 */
public class PlayerStateTask extends AsyncTask<Void, Void, String> {

    /**
     * Milliseconds from one task's broadcast to the start of the next read, not from the start of
     * the previous read.
     */
    public static final long REFRESH_DELAY = 5000;
    public final MainActivity activity;
    public final SharedPreferences preferences;
    public final String stationName;
    public final String urlAddress;

    public PlayerStateTask(MainActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("SingaporeRadioOnline", Context.MODE_PRIVATE);
        stationName = preferences.getString("CURRENT_RADIO_STATION_NAME", "");
        urlAddress = preferences.getString("CURRENT_RADIO_STATION_URL_ADDRESS_ID", "");
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urlAddress).openConnection();
            // Asks the server to interleave metadata with the audio; without this request
            // icy-metaint is absent and the read ends at once.
            con.setRequestProperty("Icy-MetaData", "1");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            try {
                String metaInt = con.getHeaderField("icy-metaint");
                // No icy-metaint header: null, which onPostExecute broadcasts as empty artist and
                // title.
                if (metaInt == null) return null;
                DataInputStream in = new DataInputStream(con.getInputStream());
                // Skips one audio interval, e.g. icy-metaint 16000 skips 16000 bytes; a
                // non-numeric header throws and ends as null below.
                in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
                // The length byte counts 16-byte blocks: 2 reads 32 bytes, 0 reads none and so
                // finds no StreamTitle.
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                String text = new String(metadata, "UTF-8");
                int start = text.indexOf("StreamTitle='");
                if (start < 0) return null;
                start += "StreamTitle='".length();
                // The title ends at the quote before ";", so "StreamTitle='A - B';StreamUrl='';"
                // gives "A - B".
                int end = text.indexOf("';", start);
                return end < 0 ? null : text.substring(start, end).trim();
            } finally {
                // Runs on the early returns too, so the stream is closed after this single block.
                con.disconnect();
            }
        } catch (Exception e) {
            // Timeouts, bad URLs and short streams all end here as null, treated like a stream
            // without metadata.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String streamTitle) {
        String artist = "";
        String title = "";
        if (streamTitle != null) {
            // First " - " only: "A - B - C" gives artist "A" and title "B - C"; with no separator
            // the whole text is the artist and the title stays empty.
            int separator = streamTitle.indexOf(" - ");
            if (separator < 0) artist = streamTitle;
            else {
                artist = streamTitle.substring(0, separator);
                title = streamTitle.substring(separator + 3);
            }
        }
        Intent intent = new Intent("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA");
        intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_ARTIST_NAME", artist);
        intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_SONG_TITLE_NAME", title);
        intent.putExtra("BROADCAST_BETWEEN_MAIN_ACTIVITY_AND_GET_METADATA_CURRENT_STATION", stationName);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        // The main looper makes the check below run on the same thread that sets metadataTask.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the delay ends, not when it is posted, so a station switch or a
                // stop during the 5 seconds ends the chain.
                if (activity.metadataTask == PlayerStateTask.this
                        && preferences.getBoolean("SHARED_PREFERENCES_IS_MAIN_ACTIVITY_RUNNING", false)
                        && ServiceUtils.isServiceRunning(ForegroundMusicService.class, activity)
                        && stationName.equals(preferences.getString("CURRENT_RADIO_STATION_NAME", ""))) {
                    activity.metadataTask = new PlayerStateTask(activity);
                    activity.metadataTask.execute();
                }
            }
        }, REFRESH_DELAY);
    }
}
