/*
 * Posts events as JSON to the configured host's task/report_data path, encrypting the event data
 * under a fresh random key that is itself RSA-encrypted. reportDataRealTime is the public entry
 * and drives tryReportEncryptDataRealTime in a retry loop. A plain single-attempt variant with the
 * same envelope also exists. A response counts as success only when it parses as JSON with a code
 * field equal to 0.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.SystemClock;
import android.util.Log;

import com.belmeno.tgpatask.BuildConfig;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.RSAUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// 简陋版数据上报工具

public class SimpleReport {

    private static final String TAG = "TGPA";

    /**
     * 简易上报_立即上报
     * @param eventName 简易上报_上报接口1_事件名称
     * @param eventData 简易上报_上报接口1_事件数据
     */
    public static void reportDataRealTime(String eventName, Map<String, String> eventData) {
        // times is raised before each attempt, and the loop exits once an attempt succeeds or
        // times exceeds 10. That allows at most 11 attempts with 5 s sleeps between them, about 50
        // s of waiting in the worst case, all on the calling thread.
        int MAX_RETIES = 10;
        int times = 0;
        do {
            ++times;
            Log.w(TAG, "simple report try times: " + times);
            boolean result = tryReportEncryptDataRealTime(eventName, eventData);
            if (result || times > MAX_RETIES) {
                Log.i(TAG, "simple report over. try total times: " + times + " , result: " + result);
                return;
            }
            SystemClock.sleep(5000L);
        } while (true);
    }

    /**
     * 简易上报_立即上报_单次
     * @param eventName 简易上报_上报接口1_事件名称
     * @param eventData 简易上报_上报接口1_事件数据
     */
    private static boolean tryReportDataRealTime(String eventName, Map<String, String> eventData) {
        // Same envelope as the encrypted version, but event_data is the map as a nested JSON
        // object. An exception, a non-JSON body, or a missing or non-zero code all return false.
        boolean result = false;
        try {
            LogUtil.d(TAG, "event_name: " + eventName + " , event_data: " + eventData);
            SimpleDateFormat dateFormat00 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject eventDataJSONObj = new JSONObject(eventData);
            JSONObject resJSONObj;
           
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("event_name", eventName);
            jsonObj.put("event_data", eventDataJSONObj);
            jsonObj.put("event_time", dateFormat00.format(new Date()));
            jsonObj.put("sdk_type", "task");
            jsonObj.put("sdk_tag", "Android");
            jsonObj.put("version_name", "1.3.4.3");
            jsonObj.put("version_code", String.valueOf(BuildConfig.VERSION_CODE));
            
            String eventDataJsonStr = jsonObj.toString();
            String url = String.format("https://%s/%s",TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");
            LogUtil.d(TAG, "simple report url: " + url + " , event json data: " + eventDataJsonStr);

            HttpUtil client = new HttpUtil();
            String resJSONStr = client.post(url, eventDataJsonStr);
            LogUtil.i(TAG, "simple report over. response data: " + resJSONStr);
            resJSONObj = new JSONObject(resJSONStr);
            // has is checked first because getInt would throw on a missing key; any value other
            // than 0 counts as failure.
            if (resJSONObj.has("code") && 0 == resJSONObj.getInt("code")) {
                Log.i(TAG, "simple report success.");
                result = true;
            } else {
                Log.w(TAG, "simple report failed.");
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "simple report report data exception, ple check!");
            result = false;
        }
        return result;
    }

    /**
     * Builds a 32-character string from 36 lowercase letters and digits, each chosen independently
     * with SecureRandom. A new one is made on every attempt.
     */
    private static String prepareReportKey() {
        String base = "0123456789abcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        int SIZE = 32;
        int baseLength = base.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SIZE; i++) {
            int number = random.nextInt(baseLength);
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }
    /**
     * Fixed Base64 string passed as the public key to RSAUtil.encrypt.
     */
    private static String getPubKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
    }

    /**
     * 简易上报_立即上报
     * @param eventName 简易上报_上报接口1_事件名称
     * @param eventData 简易上报_上报接口1_事件数据
     */
    private static boolean tryReportEncryptDataRealTime(String eventName, Map<String, String> eventData) {
        boolean result = false;
        try {
            LogUtil.d(TAG, "event_name: " + eventName + " , event_data: " + eventData);
            SimpleDateFormat dateFormat00 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            JSONObject eventDataJSONObj = new JSONObject(eventData);
            JSONObject resJSONObj;
            
            // The random key encrypts the event data, and only its RSA-encrypted form is sent,
            // under encrypted_key; the plain key itself is not put in the request.
            String AESKey = prepareReportKey();
            String encryptedKey = RSAUtil.encrypt(AESKey, getPubKey());
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("event_name", eventName);
            jsonObj.put("encrypted_key", encryptedKey);
            // event_data carries the map serialized to JSON, encrypted with that key and
            // Base64-encoded. event_name and the other envelope fields stay in plain form.
            jsonObj.put("event_data", AESUtil.encryptToBase64(eventDataJSONObj.toString(), AESKey));
            jsonObj.put("event_time", dateFormat00.format(new Date()));
            jsonObj.put("sdk_type", "task");
            jsonObj.put("sdk_tag", "Android");
            jsonObj.put("version_name", "1.3.4.3");
            jsonObj.put("version_code", String.valueOf(BuildConfig.VERSION_CODE));
            
            String eventDataJsonStr = jsonObj.toString();
            String url = String.format("https://%s/%s",TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");
            LogUtil.d(TAG, "simple report url: " + url + " , event json data: " + eventDataJsonStr);

            HttpUtil client = new HttpUtil();
            String resJSONStr = client.post(url, eventDataJsonStr);
            LogUtil.i(TAG, "simple report over. response data: " + resJSONStr);
            // A non-JSON response makes this constructor throw. The catch turns that into false,
            // so the outer loop retries.
            resJSONObj = new JSONObject(resJSONStr);
            if (resJSONObj.has("code") && 0 == resJSONObj.getInt("code")) {
                Log.i(TAG, "simple report success.");
                result = true;
            } else {
                Log.w(TAG, "simple report failed.");
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "simple report report data exception, ple check!");
            result = false;
        }
        return result;
    }
}
