/*
 * Callback for a tap on a station row, receiving the row's station and its position.
 */
package app.station.list;

import com.radiostations.app.singapore.radio.online.model.RadioStation;

public interface OnStationClickListener {
    void onStationClick(RadioStation station, int position);
}
