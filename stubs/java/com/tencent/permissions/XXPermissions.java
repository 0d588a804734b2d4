// Stand-in for the permission library: checks each permission with the activity. Granted ones
// go to hasPermission; denied ones are asked for and go to noPermission, "quick" when each of them
// was asked before and the system would no longer show a rationale for it (denied for good). The
// permissions already asked are kept in the app's preferences, so a new install has asked none.
package com.tencent.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<String>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String[]... groups) {
        for (String[] group : groups) {
            Collections.addAll(permissions, group);
        }
        return this;
    }

    public void request(OnPermission callback) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (!granted.isEmpty()) {
            callback.hasPermission(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            SharedPreferences asked = activity.getSharedPreferences("permissions_asked", Context.MODE_PRIVATE);
            boolean quick = true;
            for (String permission : denied) {
                quick &= asked.getBoolean(permission, false) && !activity.shouldShowRequestPermissionRationale(permission);
                asked.edit().putBoolean(permission, true).apply();
            }
            activity.requestPermissions(denied.toArray(new String[0]), 0);
            callback.noPermission(denied, quick);
        }
    }

    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
