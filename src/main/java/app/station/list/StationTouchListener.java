package app.station.list;

import android.view.MotionEvent;
import android.view.View;

import com.radiostations.app.singapore.radio.online.model.RadioStation;

/**
 * StationTouchListener
 * passes a press on a row to the press listener of the adapter and on release toggles the star
 * of the row and refreshes its appearance.
 */
public class StationTouchListener implements View.OnTouchListener {

    public final StationAdapter adapter;
    public final StationViewHolder holder;

    public StationTouchListener(StationAdapter adapter, StationViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the event, so the view's own onTouchEvent is skipped; only
        // ACTION_UP returns false and reaches it.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            RadioStation station = (RadioStation) holder.itemView.getTag();
            adapter.pressListener.onStationPress(station, holder.itemView.getId());
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Every release flips the star, whatever happened between press and release, and the
            // star image follows through refreshAppearance().
            if (!holder.starred)
                holder.starred = true;
            else
                holder.starred = false;

            holder.refreshAppearance();
            return false;
        }
        return true;
    }
}
