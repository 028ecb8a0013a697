package app.station.listener;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * NoThanksListener
 * waits a click of the rate dialog's No thanks button and closes the dialog.
 */
public class NoThanksListener implements View.OnClickListener {

    public final Activity activity;
    public final Dialog dialog;

    public NoThanksListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
