package com.radiostations.app.singapore.radio.online.format;

import android.content.Context;
import android.widget.NumberPicker;

import com.z9.jur.radio.singapore.singaporeradiostations.R;

/**
 * HourFormatter
 * labels a value of the sleep timer's hours picker with its unit, e.g. 2 gives "2 h".
 */
public class HourFormatter implements NumberPicker.Formatter {

    public final Context context;

    public HourFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String format(int value) {
        return context.getString(R.string.sleep_timer_hours_format, value);
    }
}
