package app.station.list;

import android.view.View;

import com.radiostations.app.singapore.radio.online.model.RadioStation;

/**
 * StationClickListener
 * waits a click of row of radio station's list and passes the station of the row and the id of
 * the row's view to the click listener of the adapter.
 */
public class StationClickListener implements View.OnClickListener {

    public final StationAdapter adapter;
    public final StationViewHolder holder;

    public StationClickListener(StationAdapter adapter, StationViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The station comes from the row's tag, so the adapter must set the tag before a click; a
        // missing tag reaches the listener as null.
        RadioStation station = (RadioStation) holder.itemView.getTag();
        adapter.clickListener.onStationClick(station, holder.itemView.getId());
    }
}
