package c.b.b.b.h.a;

import android.app.ActivityManager;
import android.content.Context;

/**
 * o52
 * tells whether a service of the given class is running in this app.
 */
public class o52 {

    // getRunningServices lists only this app's own services from Android O on.
    public static boolean a(Class<?> serviceClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        return false;
    }
}
