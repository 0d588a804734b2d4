/*
 * Lazily created singleton that gates cell-signal features on TransceiverManager's control config.
 * register and getBaseStation check that config's station flag and log when it is off. register
 * also checks for a valid context first. getPhoneStateListener builds a listener that stores the
 * latest signal reading, in dBm, in the singleton's globalDbm.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseStationManager {

    private final static String TAG = "TGPA";

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class BaseStationManagerInstance{
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }

    public static BaseStationManager getInstance() {
        return BaseStationManagerInstance.INSTANCE;
    }

    private BaseStationManager() {
    }

    public void register() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            LogUtil.e(TAG,"还未进行有效初始化");
            return;
        }
        if(!TransceiverManager.getInstance().getControlConfig().getStationAvailable()){
            LogUtil.e(TAG,"Station func has been closed");
            return;
        }
    }

    public void unregister() {
    }


    /**
     * Starts at -100 dBm and keeps that value until a listener callback updates it.
     */
    private int globalDbm = -100;

    private PhoneStateListener listener = null;

    private PhoneStateListener getPhoneStateListener() {
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                try {
                    List<CellSignalStrength> cellSignalStrength = null;
                    // getCellSignalStrengths needs API 29. On older versions the list stays null
                    // and the GSM branch runs instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cellSignalStrength = signalStrength.getCellSignalStrengths();
                    }

                    if (cellSignalStrength != null) {
                        for (CellSignalStrength cell : cellSignalStrength) {
                            // Only readings from -100 to 0 dBm are accepted. For example -85 is
                            // stored and -120 is ignored. When several cells qualify, the last one
                            // in the list wins.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (cell.getDbm() >= -100 && cell.getDbm() <= 0)) {
                                BaseStationManager.getInstance().globalDbm = cell.getDbm();
                            }
                        }
                    } else {
                        // Convert GSM ASU to dBm
                        int asu = signalStrength.getGsmSignalStrength();
                        if (asu >= 0) {
                            // Converts ASU to dBm as 2·asu − 113, so an asu of 20 gives -73 dBm
                            // and 31 gives -51 dBm.
                            BaseStationManager.getInstance().globalDbm = (2 * asu) - 113;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    public Map<String, String> getBaseStation() {
        // A new map is built on each call, so callers may modify the result.
        Map<String, String> stationInfo = new HashMap<>();
        if(!TransceiverManager.getInstance().getControlConfig().getStationAvailable()){
            LogUtil.e(TAG,"station func has been closed");
            return stationInfo;
        }
        return stationInfo;
    }
}
