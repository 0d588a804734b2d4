/*
 * Gathers device and session parameters, probes at runtime by reflection for two optional
 * reporting libraries, and then sends events and uploaded files through them or over HTTP. init
 * copies identifiers from TransceiverManager into static fields and decides which library is
 * usable. upload2Tdm, report2SelfServer and report all read that state, so init must run first;
 * otherwise they send null identifiers and treat the TDM path as unavailable. Events are built by
 * merging the common parameters with a caller map, then passed either to SimpleReport for
 * encrypted HTTP posting or to Reporter. Files go either as binary through the TDM instance or by
 * HTTP PUT to a checked COS host.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.Build;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportBase {

    //ENQ上报工具

    private static final String TAG = "TGPA";

    /**
     * Common parameters shared by every report. They are static so that init sets them once and
     * the static report method can read them without an instance; each stays null until init runs.
     */
    static String appid;
    static String openId;
    static String xid;
    static String executeScene;
    static String mobileType;
    static String osType;
    static String model;
    static String osVersion;
    static String manufacturer;
    static String sdkVersion;
    static String isRoot;

    /**
     * Reflective handles into the TDM class, cached by init. They stay null when the class or
     * method is absent, and the realtime handle may be null even when the others are found.
     */
    Method sMethodReportDataToTDMMap;
    Method sMethodReportDataRealTimeToTDMMap;
    Method sMethodReportDataToTDMBin;
    Object sTDMInstance;
    Method sMethodReportDataToBeacon;
    boolean mIsBeaconAvailable = false;
    /**
     * Set only when the library returns a uid longer than three characters; upload2Tdm checks this
     * flag before it uses the TDM handles.
     */
    boolean mIsTdmAvailable = false;

    /**
     * Eagerly created singleton; the private constructor leaves all setup to init.
     */
    private static final ReportBase ourInstance = new ReportBase();

    private ReportBase() {
    }

    public static ReportBase getInstance() {
        return ourInstance;
    }

    public void init() {

        appid = TransceiverManager.getInstance().appid;
        openId = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
        executeScene = TransceiverManager.getInstance().scene;

        // The emulator and root checks are stored as the strings "true" or "false" because every
        // report value is a String.
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        osType = "android";
        // Stays empty unless the TDM probe below succeeds and fills it from the library's device
        // info.
        model = "";// 在对应流程里去获取
        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        sdkVersion = "1.3.4.3";
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());

        LogUtil.i(TAG, "ENQ code version is 1.3.4.3");
        LogUtil.i(TAG, "ENQ build feature is false");
        LogUtil.i(TAG, "ENQ build oversea is false");



        // The configured class name is tried first and a fixed built-in name second. If both fail,
        // tdmClass stays null and only the beacon probe runs.
        Class<?> tdmClass = null;
        try {
            tdmClass = Class.forName(TransceiverManager.getInstance().getBaseConfig().getTdmPackage());
        } catch (Exception e) {
            LogUtil.w("TGPA", "can not find the newest data report component version!");
        }

        if (tdmClass == null) {
            try {
                tdmClass = Class.forName("com.tencent.tdm.TDataMaster");
            } catch (Exception e) {
                LogUtil.w("TGPA", "can't find the inner data report component version!");
            }
        }

        if (tdmClass != null) {
            try {
                sTDMInstance = tdmClass.getMethod("getInstance").invoke(null);
                // reportEvent and reportBinary are required. If either lookup throws, the catch
                // below logs and falls through to the beacon probe with mIsTdmAvailable still
                // false.
                sMethodReportDataToTDMMap = tdmClass.getMethod(
                        "reportEvent", int.class, String.class, Map.class);
                // The realtime API is looked up in its own try so that its absence does not
                // disable the other TDM methods.
                try {
                    sMethodReportDataRealTimeToTDMMap = tdmClass.getMethod(
                            "realTimeReportEvent", int.class, String.class, Map.class , boolean.class);
                } catch (Throwable e) {
                    LogUtil.d(TAG, "tdm real time report api is not available.");
                }
                sMethodReportDataToTDMBin = tdmClass.getMethod(
                        "reportBinary", int.class, String.class, byte[].class, int.class);
                String tdmUid = (String) tdmClass.getMethod("getTDMUID").invoke(sTDMInstance);
                LogUtil.d(TAG, "tdmUid is " + tdmUid);

                // A uid that is null or at most three characters long, such as "abc", is treated
                // as the library not being ready.
                if (tdmUid != null && tdmUid.length() > 3) {
                    LogUtil.d(TAG, "tdm is avaiable.");
                    mIsTdmAvailable = true;

                    Object result = tdmClass.getMethod("getStringDeviceInfo", String.class).invoke(sTDMInstance, "Model");
                    // The model is read through a public field named value on whatever object
                    // getStringDeviceInfo returns.
                    model = (String) result.getClass().getField("value").get(result);

                    // Returning here skips the beacon probe, so mIsBeaconAvailable stays false
                    // whenever TDM is usable.
                    return;
                } else {
                    LogUtil.d(TAG, "tdm is not available.");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtil.e(TAG, "check tdm method exception. ");
            }
        }

        try {
            Class<?> beaconClass = Class.forName("com.tencent.beacon.event.UserAction");
            String beaconUid = (String) beaconClass.getMethod("getQIMEI").invoke(null);
            LogUtil.d(TAG, "beaconUid is " + beaconUid);

            // The handle is cached even when the uid check below fails, so
            // sMethodReportDataToBeacon can be set while mIsBeaconAvailable is false.
            sMethodReportDataToBeacon = beaconClass.getMethod(
                    "onUserAction", String.class, boolean.class, long.class, long.class, Map.class, boolean.class, boolean.class);

            if (beaconUid != null && beaconUid.length() > 3) {
                LogUtil.d(TAG, "beacon is avaiable.");
                mIsBeaconAvailable = true;
            } else {
                LogUtil.d(TAG, "beacon is not available.");
            }
        } catch (Throwable e) {
            LogUtil.d(TAG, "check beacon method exception. " + e.toString());
        }
    }

    public String getModel(){
        return model;
    }

    /**
     * Returns an ErrorCode key. uploadMethod is matched case-insensitively against "tdm-binary" or
     * "cos-put" and must not be null, since compareToIgnoreCase is called on it. dstName is the
     * event name for TDM or the object path for COS; sig is used only by the PUT.
     */
    public int upload2Tdm(String filePath, String dstName, String host, String sig, String uploadMethod) {
        if (uploadMethod.compareToIgnoreCase("tdm-binary") == 0) {
            if (mIsTdmAvailable && sTDMInstance != null && sMethodReportDataToTDMBin != null) {
                try {
                    // The whole file is read into memory and passed to reportBinary with its
                    // length. The local file is deleted only after that call returns without
                    // throwing, so a failed TDM upload keeps it.
                    byte[] reportData = FileUtil.file2ByteArray(filePath);
                    sMethodReportDataToTDMBin.invoke(sTDMInstance, 20014, dstName, reportData, reportData.length);
                    LogUtil.d(TAG, "upload file by tdm, ok ");
                    FileUtil.deleteFile(filePath);
                    return ErrorCode.SUCCESS.getKey();
                } catch (Exception e) {
                    LogUtil.e(TAG, String.format("upload file by tdm, exception:%s", e.toString()));
                    return ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            } else {
                LogUtil.d(TAG, "upload file by tdm, reporter unAvail ");
                return ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }
        } else if (uploadMethod.compareToIgnoreCase("cos-put") == 0) {
            if (host == null||host.length()<10) {
                LogUtil.e(TAG, "uplod file by cos-put, host==null||host.length()<10");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            // The host must look like transceivertool-suffix.cos.a.b.c. For example, with appid
            // 12345 and default domain b.c, "transceivertool-12345.cos.r1.b.c" passes every check:
            // it starts with transceivertool, ends with b.c and splits into five parts, its first
            // part ends with 12345 and its second is cos.
            if (!host.startsWith("transceivertool")||!host.endsWith(TransceiverManager.getInstance().getBaseConfig().getCosDefaultDomain())) {
                LogUtil.e(TAG, "uplod file by cos-put, parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN failed");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            String[] hostArray = host.split("\\.");
            if (hostArray.length != 5) {
                LogUtil.e(TAG, "uplod file by cos-put, parse hostArray length failed:"+hostArray.length );
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            if (!hostArray[0].endsWith(TransceiverManager.getInstance().getBaseConfig().getQcloudAppid())||hostArray[1].compareToIgnoreCase("cos") != 0) {
                LogUtil.e(TAG, "uplod file by cos-put, parse COS_DEFAULT_APPID or cos failed");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            String url = String.format("https://%s/%s", host, dstName);
            HttpUtil uploadClient = new HttpUtil();
            uploadClient.setmReadTimeout(3000);
            uploadClient.setmConnectTimeout(3000);
            int code = uploadClient.putFile(url, sig, filePath);
            // The file is deleted before the status is checked, so unlike the TDM path it is
            // removed on success and failure alike.
            FileUtil.deleteFile(filePath);
            // putFile's result is read as an HTTP status: 0 is reported as a missing response, 200
            // as success and any other code as a COS authorization failure.
            if (code == 0) {
                LogUtil.d(TAG, "upload file by cos-put, http resp is null ");
                return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            } else if (code == 200) {
                LogUtil.d(TAG, "upload file by cos-put, ok ");
                return ErrorCode.SUCCESS.getKey();
            } else {
                LogUtil.e(TAG, "upload file by cos-put, Remote cosServer response:cos auth fail");
                return ErrorCode.ERROR_AUTH_COS.getKey();
            }

        } else {
            LogUtil.e(TAG, String.format("unSupport uploadMethod:%s", uploadMethod));
            return ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
        }
    }

    /**
     * Builds the common parameters plus report_time and hands them to
     * SimpleReport.reportDataRealTime, which posts them encrypted and retries, so this call blocks
     * the calling thread until that loop ends. Caller entries are added last, so a key in map
     * overrides the common value of the same name.
     */
    public void report2SelfServer(String taskname, HashMap<String, String> map) {
        Map<String, String> reMap = new HashMap<>();// 发送到简易上报公网接口的map，会转为json
        //公参
        SimpleDateFormat dateFormat00 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        reMap.put("report_time", dateFormat00.format(new Date()));
        reMap.put("sdk_version", ReportBase.sdkVersion);
        reMap.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        reMap.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        reMap.put("appid", ReportBase.appid);
        reMap.put("manufacturer", ReportBase.manufacturer);
        reMap.put("model", ReportBase.model);
        reMap.put("mobile_type", ReportBase.mobileType);
        reMap.put("open_id", ReportBase.openId);
        reMap.put("xid", ReportBase.xid);
        reMap.put("executeScene", ReportBase.executeScene);
        reMap.put("os_type", ReportBase.osType);
        reMap.put("os_version", ReportBase.osVersion);
        reMap.put("is_root", ReportBase.isRoot);
        // Network protocol and access type are read from TransceiverManager on each call rather
        // than cached by init, so they reflect its current values.
        reMap.put("netprottype", TransceiverManager.getInstance().netprottype);
        reMap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);

        reMap.putAll(map);
        SimpleReport.reportDataRealTime("ENQ_" + taskname, reMap);
    }

    /**
     * Static variant that sends through Reporter instead of SimpleReport. It adds event_time,
     * sdk_type and sdk_tag to the same common set and, like report2SelfServer, lets the caller's
     * map override any of them.
     */
    public static void report(String taskname, HashMap<String, String> map) {
        HashMap<String, String> hashMap = new HashMap<>();
        //公参
        SimpleDateFormat dateFormat00 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        hashMap.put("sdk_version", ReportBase.sdkVersion);
        hashMap.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        hashMap.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        hashMap.put("appid", ReportBase.appid);
        hashMap.put("manufacturer", ReportBase.manufacturer);
        hashMap.put("model", ReportBase.model);
        hashMap.put("mobile_type", ReportBase.mobileType);
        hashMap.put("open_id", ReportBase.openId);
        hashMap.put("xid", ReportBase.xid);
        hashMap.put("executeScene", ReportBase.executeScene);
        hashMap.put("os_type", ReportBase.osType);
        hashMap.put("os_version", ReportBase.osVersion);
        hashMap.put("is_root", ReportBase.isRoot);
        hashMap.put("netprottype", TransceiverManager.getInstance().netprottype);
        hashMap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);

        hashMap.put("event_time", dateFormat00.format(new Date()));
        hashMap.put("sdk_type", "task");
        hashMap.put("sdk_tag", "Android");

        hashMap.putAll(map);
        // The event name is prefixed, so taskname "ping" is reported as "ENQ_ping".
        Reporter.report("ENQ_" + taskname, hashMap);
    }



}
