package com.z9.jur.radio.singapore.singaporeradiostations.service;

import android.app.ActivityManager;
import android.content.Context;

/**
 * ServiceUtils
 * tells whether a service of the given class is running in this app.
 */
public class ServiceUtils {

    // getRunningServices lists only this app's own services from Android O on.
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        return false;
    }
}
