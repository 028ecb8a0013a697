package app.station.list;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import com.radiostations.app.singapore.radio.online.model.RadioStation;

import java.util.ArrayList;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter {
    public Activity activity;
    public List<RadioStation> stations;
    public LayoutInflater inflater;
    public OnStationClickListener clickListener;
    public OnStationPressListener pressListener;

    public StationAdapter(Activity activity, OnStationClickListener stationListener, OnStationPressListener pressListener) {
        this.activity = activity;
        this.clickListener = stationListener;
        this.pressListener = pressListener;
        // The activity must not be null here; the inflater is taken once and reused for every row.
        this.inflater = activity.getLayoutInflater();
        // The list starts empty, so getItemCount() is zero until stations are added.
        this.stations = new ArrayList<>();
    }

    @Override
    public int getItemCount() { return stations.size(); }
}
