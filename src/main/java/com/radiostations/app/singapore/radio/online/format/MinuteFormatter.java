package com.radiostations.app.singapore.radio.online.format;

import android.content.Context;
import android.widget.NumberPicker;

import com.z9.jur.radio.singapore.singaporeradiostations.R;

/**
 * MinuteFormatter
 * labels a value of the sleep timer's minutes picker with its unit, e.g. 2 gives "2 min".
 */
public class MinuteFormatter implements NumberPicker.Formatter {

    public final Context context;

    public MinuteFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String format(int value) {
        return context.getString(R.string.sleep_timer_minutes_format, value);
    }
}
