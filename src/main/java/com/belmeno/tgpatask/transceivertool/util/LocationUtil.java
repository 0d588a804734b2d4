/*
 * Polls each enabled location provider for its last known fix and keeps the newest one in a shared
 * static field. It skips the lookup when the app holds neither the coarse nor the fine location
 * permission.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

/** Keeps the device's last known location, when the app holds a location permission. */
public class LocationUtil {
    /**
     * volatile, so a fix stored on one thread is seen by others; it is only ever replaced by a
     * later fix.
     */
    private static volatile Location lastLocation;

    public static void refreshLocation(Context context) {
        // && binds tighter than ||, so this returns when the context is null or when both
        // permissions are denied; either one granted is enough.
        if (context == null
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // A fix replaces the stored one only when its time is strictly later, so a
                // provider that returns the same or an older fix leaves it unchanged.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (RuntimeException e) {
            // A SecurityException from the location service is a RuntimeException and ends up
            // here.
            LogUtil.e("TGPA", "refresh location failed:" + e);
        }
    }
}
