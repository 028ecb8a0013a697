package app.station.listener;

import android.content.pm.PackageManager;

import com.z9.jur.radio.singapore.singaporeradiostations.activity.MainActivity;

/**
 * StationDataCallback
 * receives the result of StationDataLoader: stores and shows a downloaded station list, and
 * shows the update dialog when the latest app version code is above the installed one.
 */
public class StationDataCallback {

    public final MainActivity activity;

    public StationDataCallback(MainActivity activity) {
        this.activity = activity;
    }

    // stationsJson is null when no newer station list was downloaded
    public void onStationDataLoaded(int versionCode, String stationsJson) {
        if (stationsJson != null) {
            MainActivity.storeStations(activity, stationsJson);
            activity.loadStationList();
        }

        try {
            if (versionCode > activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode)
                activity.showUpdateDialog();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
