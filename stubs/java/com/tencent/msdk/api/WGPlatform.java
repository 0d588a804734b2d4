// Stand-in for the sign-in SDK (MSDK): sign-in is a service these machines lack. Nobody is
// signed in unless a test's own call sets a login record; the lifecycle calls are accepted.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;

public class WGPlatform {
    private static LoginRet loginRecord;

    /** For tests only: the record of a signed-in user, or null for nobody. */
    public static void setLoginRecord(LoginRet record) {
        loginRecord = record;
    }

    public static void Initialized(Activity act, MsdkBaseInfo info) {
    }

    public static void WGSetPermission(int perm) {
    }

    public static void WGClearLocalNotifications() {
    }

    public static boolean handleCallback(Intent intent) {
        return intent != null && intent.getExtras() != null && loginRecord != null;
    }

    /** Copies the current login record into ret and returns its platform, 0 when nobody is signed in. */
    public static int WGGetLoginRecord(LoginRet ret) {
        if (loginRecord == null) {
            return 0;
        }
        ret.flag = 0;
        ret.platform = loginRecord.platform;
        ret.open_id = loginRecord.open_id;
        ret.pf = loginRecord.pf;
        ret.pf_key = loginRecord.pf_key;
        ret.token = new java.util.Vector<TokenRet>(loginRecord.token);
        return ret.platform;
    }

    /** The signed-in user's pf with the game's own part added; empty when nobody is signed in. */
    public static String WGGetPf(String gameCustomInfo) {
        if (loginRecord == null) {
            return "";
        }
        return gameCustomInfo == null || gameCustomInfo.isEmpty()
                ? loginRecord.pf : loginRecord.pf + "-" + gameCustomInfo;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onPause() {
    }

    public static void onStop() {
    }

    public static void onRestart() {
    }

    public static void onResume() {
    }

    public static void onDestory(Activity act) {
    }
}
