/*
 * Sends named events to a report URL as JSON whose event data is AES-encrypted with a random key,
 * while the key itself travels RSA-encrypted with a built-in public key. init must run first: it
 * stores the URL and fills sAESKey and sEncodeAESKey, static fields that every later report reads.
 * report wraps each event in a ReportTask and hands it to ReporterHandlerThread's scheduler. The
 * task serializes the map to JSON, encrypts it through AESUtil, posts it with HttpsUtil and checks
 * the response's ret field. After a failure the same task object reschedules itself, for at most
 * three attempts.
 */
package com.belmeno.mgpa.report.impl.mgpa;

import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.RSAUtil;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 上报数据格式
 * report data format:
 *
 * method
 *   "POST" method
 *
 * data packet format:
 *
 * eg.:
*******   http /json header/ *******
 * Content-Type: application/json
 * accept: application/json
 *
*******  http post data - struct report data  ********
 * post /json body/ ________
 * {
 *  "event_name": "$event_name",
 *  "encrypted_key": "$encrypted_key",
 *  "encrypted_data": "$encrypted_data"
 *}

 * b. encrypted_key
 *   1. generate one 32 characters random string, denoted as key1
 *   2. key1 is encrypted with the RSA public key, result denoted as encrypted_key
 *
 * c. encrypted_data
 *   1. The client uses key1 as the key and its first 16 bytes as iv
 *   2. AES encryption (AES/CBC/PKCS5Padding) of the report data, Base64 encoded, result denoted as encrypted_data
 */
public class MGPAReporter {

    /**
     * 上报地址
     */
    private static String sReportUrl = "";

    private static String sAESKey = ""; // 用于AES加密数据

    private static String sEncodeAESKey = ""; // 经过RSA加密的AesKey

    /**
     * RSA加密公钥
     */
    private static final String sRSAPublicKey = "MIGf"
            + "MA0GCSqGSIb3DQEBAQUAA4GNADCBiQKB"
            + "gQDyN9OexXciliWw+i91RbTh/OWL1Jp4"
            + "p842R+h8eTJfp/3f78sKbggAJv3pcuQR"
            + "msOj5f+8MqvlCuCrykySN/S4ugKiSEHv"
            + "eZS7oGAsRSLW9aPpYNe9xcfCB7Ceg"
            + "JJop9VOq6mbLSDBlF0maHCS0eszDFTY5"
            + "joKnVycZ7gW0KDryQIDAQAB";

    /**
     * 1. 生成AES密钥
     * 2. 根据RSA 公钥,加密AES密钥key
     *
     * @param reportUrl 上报地址
     */
    public static void init(String reportUrl) {

        // The URL is stored before key generation, so it is kept even if the steps below throw.
        sReportUrl = reportUrl;

        // A failure here is only printed, and the key fields keep whatever they held before, which
        // later reports then send.
        try {
            sAESKey = AESUtil.getRandom(AESUtil.AES_KEY_LENGTH); // 生成一次 AES 密钥
            sEncodeAESKey = RSAUtil.encrypt(sAESKey, sRSAPublicKey); // AES 密钥使用 RSA 公钥加密
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL that init was given; SdkUtil takes the SDK's domain from it.
     */
    public static String getReportUrl() {
        return sReportUrl;
    }

    /**
     * 在上报线程中异步上报事件
     */
    public static void report(String eventName, HashMap<String, String> eventData) {
        // Each call makes a fresh task, so the success flag and try count belong to this one
        // event.
        ReportTask reportTask = new ReportTask(eventName, eventData);
        ReporterHandlerThread.getDefault().runInScheduler(reportTask);
    }

    /**
     * One instance per event, and it can run several times because the finally block reschedules
     * this same object, so its retry state lives in fields rather than locals.
     */
    private static class ReportTask implements Runnable {

        /**
         * Delay given to runInSchedulerDelay before each retry.
         */
        public static final int RETRY_GAP = 5000;

        public static final String TAG = "[MGPA_Report]|[MGPAReporter]: ";

        private final String mEventName;

        private final HashMap<String, String> mEventData;

        /**
         * Set only after a response with ret equal to 0, and read both at the start of run and in
         * finally to stop further retries.
         */
        private volatile boolean mIsReportSuccess = false;

        /**
         * Raised only in finally, when a run ends without success, so three failed runs leave it
         * at 3 and stop the rescheduling.
         */
        private final AtomicInteger mTryTimes = new AtomicInteger(0);

        public ReportTask(String eventName, HashMap<String, String> eventData) {
            mEventName = eventName;
            mEventData = eventData;
        }

        /**
         * Turns the map into a JSON object string such as {"level":"3"}, then AES-encrypts it with
         * the shared key and Base64-encodes it; a key that is not 32 bytes makes AESUtil.encrypt
         * return an empty array, so no ciphertext is sent.
         */
        public String encryptData(HashMap<String, String> sourceEventData) {
            JSONObject jsonObjectSrc = new JSONObject(sourceEventData);

            String eventDataClear = jsonObjectSrc.toString();
            LogUtil.debug("[MGPA_Report]|[MGPAReporter]:  event_name: [%s], event_data: %s", mEventName, eventDataClear);
            return AESUtil.encryptToBase64(eventDataClear, sAESKey);
        }

        @Override
        public void run() {
            try {
                // A missing name or missing data ends this attempt, but the finally block still
                // runs and counts it as a failed attempt.
                if (mEventName == null || mEventData == null) {
                    LogUtil.error("[MGPA_Report]|[MGPAReporter]:  report failed! ple check event_name/event_data!");
                    return;
                }

                // Stops a rerun of a task that has already succeeded.
                if (mIsReportSuccess) {
                    LogUtil.debug("[MGPA_Report]|[MGPAReporter]: %s already report success, skip it.", mEventName);
                    return;
                }

                // A second guard against runs past the third; finally already stops rescheduling
                // once the count reaches 3.
                if (mTryTimes.get() >= 3) { // 最多尝试上报3次，如果失败就丢弃
                    LogUtil.debug("[MGPA_Report]|[MGPAReporter]: %s already try report 3 times, skip it.", mEventName);
                    return;
                }

                HashMap<String, String> httpReportHeaderMap = new HashMap<>();
                httpReportHeaderMap.put("Content-Type", "application/json");
                httpReportHeaderMap.put("accept", "application/json");

                String eventDataEncrypted = encryptData(mEventData);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event_name", mEventName);
                // Every event since init carries the same RSA-encrypted key, so the receiver can
                // recover sAESKey and decrypt encrypted_data.
                jsonObject.put("encrypted_key", sEncodeAESKey);
                jsonObject.put("encrypted_data", eventDataEncrypted);
                String reportJsonString = jsonObject.toString();
                // post may throw IOException, which the catch below logs with a network hint.
                String resultData = HttpsUtil.post(sReportUrl, reportJsonString, httpReportHeaderMap);
                // A response body that is not valid JSON makes this throw, which lands in the
                // generic catch and counts as a failure.
                JSONObject jsonResult = new JSONObject(resultData);
                // Success needs a ret field equal to 0; a missing ret or any other value, such as
                // 1, is logged as a failure and retried.
                if (jsonResult.has("ret") && jsonResult.getInt("ret") == 0) {
                    mIsReportSuccess = true;
                    LogUtil.debug("[MGPA_Report]|[MGPAReporter]:  EventName: [%s], report success.", mEventName);
                } else {
                    LogUtil.debug("[MGPA_Report]|[MGPAReporter]:  EventName: [%s], report fail, msg: %s", mEventName, resultData);
                }

            } catch (InvalidParameterException invalidParameterException) {
                invalidParameterException.printStackTrace();
                LogUtil.error("[MGPA_Report]|[MGPAReporter]:  EventName: [%s], report fail, msg: %s", mEventName, " Report data exception, ple check iv!");
            } catch (IOException ioException) {
                ioException.printStackTrace();
                LogUtil.error("[MGPA_Report]|[MGPAReporter]:  EventName: [%s], report fail, msg: %s", mEventName, "Report data failed, ple check network!");
            } catch (Exception exception) {
                exception.printStackTrace();
                LogUtil.error("[MGPA_Report]|[MGPAReporter]:  EventName: [%s], report fail, msg: %s", mEventName, " Report data exception, ple check!");
            } finally {
                if (!mIsReportSuccess) {
                    // With constant failure, run 1 raises the count to 1 and reschedules, run 2
                    // raises it to 2 and reschedules, and run 3 raises it to 3, which is not below
                    // 3, so the event is dropped after three attempts.
                    if (mTryTimes.incrementAndGet() < 3) { // 失败后延时重试
                        LogUtil.debug("[MGPA_Report]|[MGPAReporter]: [ReportTask|run]: retry times: %d", mTryTimes.get());
                        // The same instance is rescheduled so that the counter and the flag carry
                        // over to the next attempt.
                        ReporterHandlerThread.getDefault().runInSchedulerDelay(this, RETRY_GAP);
                    }
                }
            }

        }
    }
}
