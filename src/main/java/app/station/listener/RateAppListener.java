package app.station.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.z9.jur.radio.singapore.singaporeradiostations.R;

/**
 * RateAppListener
 * waits a click of the rate dialog's Rate button, opens the app's store page and closes the
 * dialog.
 */
public class RateAppListener implements View.OnClickListener {

    public final Activity activity;
    public final Dialog dialog;

    public RateAppListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.google_play_app_url_address))));
        dialog.dismiss();
    }
}
