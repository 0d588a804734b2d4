package com.belmeno.mgpa.foldscreen.impl;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

/**
 * Reads the fold status from the hinge-angle sensor. A listener, registered on the first check,
 * keeps the latest angle, so a read is cheap. Supported once the sensor has given an angle.
 */
public class PrimaryFoldDetector {

    /** At most this many degrees open counts as folded. */
    private static final float FOLD_MAX_ANGLE = 30f;
    /** At least this many degrees open counts as flat. */
    private static final float FLAT_MIN_ANGLE = 150f;

    private static volatile float sAngle = -1f;
    private static boolean sRegistered = false;

    private static final SensorEventListener sListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            sAngle = event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static synchronized boolean isSupported() {
        if(!sRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Context context = FoldScreenHelper.getInstance().getAppContext();
            SensorManager manager = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
            if(sensor != null)
                sRegistered = manager.registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return sAngle >= 0;
    }

    public static int getFoldStatus(Activity activity) {
        float angle = sAngle;
        if(angle < 0)
            return FoldScreenHelper.UNKNOWN;
        if(angle <= FOLD_MAX_ANGLE)
            return FoldScreenHelper.STATUS_FOLD;
        if(angle >= FLAT_MIN_ANGLE)
            return FoldScreenHelper.STATUS_FLAT;
        return FoldScreenHelper.STATUS_HALF_FOLD;
    }
}
