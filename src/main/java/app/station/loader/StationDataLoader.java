package app.station.loader;

import android.os.AsyncTask;

import app.station.listener.StationDataCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StationDataLoader
 * reads the version file; when its station-list version is above the stored one, it also
 * downloads the station list. Both reach the callback on the main thread. A failed request or bad
 * JSON of the version file leaves versionCode at 0, a failed download leaves the list null.
 */
public class StationDataLoader extends AsyncTask<Void, Void, String> {

    public final String versionUrl;
    public final String stationsUrl;
    public final int storedVersion;
    public int versionCode = 0;
    public StationDataCallback stationDataCallback;

    public StationDataLoader(String versionUrl, String stationsUrl, int storedVersion) {
        this.versionUrl = versionUrl;
        this.stationsUrl = stationsUrl;
        this.storedVersion = storedVersion;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            JSONObject version = new JSONObject(download(versionUrl));
            int stationDatabaseVersion = version.getInt("stationDatabaseVersion");
            versionCode = version.getInt("versionCode");
            if (stationDatabaseVersion > storedVersion)
                return download(stationsUrl);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String stationsJson) {
        if (stationDataCallback != null)
            stationDataCallback.onStationDataLoaded(versionCode, stationsJson);
    }

    // Returns the body of the URL; an answer other than 2xx throws an IOException
    public static String download(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        in.close();
        return out.toString("UTF-8");
    }
}
