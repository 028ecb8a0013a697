/*
 * Callback for a finger going down on a row's star, receiving the row's station and its position.
 */
package app.station.list;

import com.radiostations.app.singapore.radio.online.model.RadioStation;

public interface OnStationPressListener {
    void onStationPress(RadioStation station, int position);
}
