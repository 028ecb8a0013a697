/*
 * Holds one station row's views and a star flag, and recolours the row to show whether its station
 * is the one now playing. Each holder registers its own local broadcast receiver when constructed,
 * and any broadcast on that action makes it redraw. Redrawing depends on three inputs: the station
 * the adapter stored as the row's tag, the current station name kept in shared preferences, and
 * whether ForegroundMusicService is running. Together with the starred flag these choose the name
 * colour and one of four star images.
 */
package app.station.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.z9.jur.radio.singapore.singaporeradiostations.service.ServiceUtils;

import com.radiostations.app.singapore.radio.online.model.RadioStation;

import com.z9.jur.radio.singapore.singaporeradiostations.R;
import com.z9.jur.radio.singapore.singaporeradiostations.service.ForegroundMusicService;

/**
 * StationViewHolder
 * class to implement RecyclerView.ViewHolder in StationAdapter, this class holds the views of
 * every row of the list and changes its appearance. refreshAppearance() runs on a broadcast from
 * ForegroundMusicService and changes the color of the station name to blue for the station that
 * is playing and to white for the others.
 */
public class StationViewHolder extends RecyclerView.ViewHolder {
    public Activity activity;
    public CardView card;
    public ImageView icon;
    public ImageView starView;
    public TextView nameText;
    /**
     * Flipped by StationTouchListener on release and reset from the station's favourite value on
     * every bind; here it only chooses which star image to show.
     */
    public boolean starred = false;

    public StationViewHolder(View itemView, Activity activity) {
        super(itemView);
        card = itemView.findViewById(R.id.row_station_cv_station_card);
        icon = itemView.findViewById(R.id.row_station_iv_radio_icon);

        nameText = itemView.findViewById(R.id.row_station_tv_station_name);
        starView = itemView.findViewById(R.id.row_station_iv_favourite_star);

        // Every constructed holder registers, so one broadcast on this action refreshes all
        // holders registered at that moment, bound or not.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                new IntentFilter("BROADCAST_BETWEEN_FOREGROUND_MUSIC_SERVICE_AND_STATION_VIEW_HOLDER"));
        this.activity = activity;
    }

    /**
     * As a field initializer this runs before the constructor body, so receiver already exists
     * when the constructor registers it.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null)
                refresh(StationViewHolder.this);

        }
    };

    public final void refreshAppearance() {
        RadioStation radioStation = (RadioStation) this.itemView.getTag();

        // Leaves the row untouched when it has no tag yet, when activity is missing or when the
        // station has no name.
        if (radioStation != null && this.activity != null && radioStation.name != null) {
            SharedPreferences sharedPreferences =
                    activity.getSharedPreferences("SingaporeRadioOnline", Context.MODE_PRIVATE);
            String currentStreamName = sharedPreferences.getString("CURRENT_RADIO_STATION_NAME", "");

            // A row is highlighted only when its name equals the stored current station name and
            // ForegroundMusicService is running.
            if (radioStation.name.equals(currentStreamName) &&
                    ServiceUtils.isServiceRunning(ForegroundMusicService.class, activity)) {

                // The two highlight states times starred or not give four star images; for
                // example, a starred row of the playing station shows the selected, checked star.
                if (nameText != null)
                    nameText.setTextColor(Color.parseColor("#0096f5"));

                if (starred && starView != null)
                    starView.setImageResource(R.drawable.ic_star_selected_station_checked);
                else if (starView != null)
                    starView.setImageResource(R.drawable.ic_star_selected_station_not_checked);
            } else {
                if (nameText != null)
                    nameText.setTextColor(Color.parseColor("#ffffff"));

                if (starred && starView != null)
                    starView.setImageResource(R.drawable.ic_star_default_checked);
                else if (starView != null)
                    starView.setImageResource(R.drawable.ic_star_default_not_checked);
            }
        }
    }

    /**
     * Called from the anonymous receiver, which reaches its outer holder through
     * StationViewHolder.this.
     */
    public static void refresh(StationViewHolder holder) {
        holder.refreshAppearance();
    }
}
