/*
 * Feeds a RecyclerView from the stations list, inflating one row per holder and filling it with
 * the station's name, icon and star state. Each new holder gets a click listener on its whole row
 * and a touch listener on its star, and both read the station and position back from the row's tag
 * and id set during binding. Those listeners route events to clickListener and pressListener,
 * which the constructor receives. The item count is always the current size of stations.
 */
package app.station.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.radiostations.app.singapore.radio.online.model.RadioStation;
import com.z9.jur.radio.singapore.singaporeradiostations.R;

import java.util.ArrayList;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter {
    public Activity activity;
    public List<RadioStation> stations;
    public LayoutInflater inflater;
    public OnStationClickListener clickListener;
    public OnStationPressListener pressListener;
    // every holder made, so that the screen can unregister their receivers when it ends
    public List<StationViewHolder> holders = new ArrayList<>();

    public StationAdapter(Activity activity, OnStationClickListener stationListener, OnStationPressListener pressListener) {
        this.activity = activity;
        this.clickListener = stationListener;
        this.pressListener = pressListener;
        this.inflater = activity.getLayoutInflater();
        // Starts empty, so getItemCount returns 0 and nothing is bound until stations gets
        // entries.
        this.stations = new ArrayList<>();
    }

    @Override
    public int getItemCount() { return stations.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_station, parent, false);
        StationViewHolder holder = new StationViewHolder(view, activity);
        // One entry per created holder; recycled holders are rebound through onBindViewHolder
        // without being added again.
        holders.add(holder);
        view.setOnClickListener(new StationClickListener(this, holder));
        // The touch listener sits on the star view only, so presses reach pressListener only from
        // the star.
        holder.starView.setOnTouchListener(new StationTouchListener(this, holder));
        return holder;
    }

    // the row keeps its station as tag and its position as id, which the listeners hand on
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        StationViewHolder holder = (StationViewHolder) viewHolder;
        RadioStation station = stations.get(position);
        holder.itemView.setTag(station);
        // For example, the third row gets id 2.
        holder.itemView.setId(position);
        holder.nameText.setText(station.name);
        // getIdentifier looks up a drawable whose name is the station's iconId and returns 0 when
        // there is none, which selects the default logo.
        int iconId = activity.getResources().getIdentifier(station.iconId, "drawable", activity.getPackageName());
        holder.icon.setImageResource(iconId != 0 ? iconId : R.drawable.ic_default_radio_station_logo);
        // A row is starred only when favourite equals exactly 1; this must be set before
        // refreshAppearance, which picks the star image from it.
        holder.starred = station.favourite == 1f;
        holder.refreshAppearance();
    }
}
