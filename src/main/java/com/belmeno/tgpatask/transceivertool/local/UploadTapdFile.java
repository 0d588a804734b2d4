/*
 * Validates a request to upload bug-report files, then zips and uploads them to cloud storage on a
 * background thread and reports the outcome. exceuteLocalTask first runs checkParam, which checks
 * the init state and the required string fields, and then checkParamPro, which keeps only the log,
 * photo and video paths that exist on disk. Only when both pass does it queue an AsyncTask on the
 * cached thread pool, handing it the three filtered lists. The task zips each group, asks the
 * token server for an upload URL and access code, and PUTs the zip. The result always goes back to
 * the game callback and to two report channels, and log files are the only group whose failure
 * fails the task.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTapdFile implements ILocalTask {

    /**
     * Each list holds only paths that passed the existence check in checkParamPro. The same list
     * objects, not copies, go to AsyncTask and are read on its worker thread, so validation must
     * finish before the task is built.
     */
    private ArrayList<String> mExistLogFileList = new ArrayList<>();
    private ArrayList<String> mExistPhotoFileList = new ArrayList<>();
    private ArrayList<String> mExistVideoFileList = new ArrayList<>();

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        int errorCode;
        // The second check runs only when the first returns SUCCESS, and errorCode keeps whichever
        // failure code came first.
        if ((errorCode = checkParam(extraData.param)) == ErrorCode.SUCCESS.getKey()) {
            if ((errorCode = checkParamPro(extraData.paramArrayList)) == ErrorCode.SUCCESS.getKey()) {
                String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/getfiletoken");
                AsyncTask task = new AsyncTask(urlPath, extraData, uuid, customPipeCallback,
                        mExistLogFileList, mExistPhotoFileList, mExistVideoFileList);
                ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
                // SUCCESS here only means the task was queued. The real outcome arrives later
                // through customPipeCallback and the cloud report.
                errorCode = ErrorCode.SUCCESS.getKey();
            }
        }

        return errorCode;
    }

    /**
     * Returns ERROR_PARAM_TASK_INVALID when logPath is missing or empty, ERROR_SYSTEM_NO_FILE when
     * none of its paths exist, and SUCCESS otherwise. Photo and video paths are optional and only
     * produce log lines.
     */
    public int checkParamPro(HashMap<String, ArrayList<String>> extraListData) {
        int errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        //check logPath field is contained in param
        ArrayList<String> logPathArray = extraListData.get("logPath");
        if (logPathArray != null && logPathArray.size() > 0) {//logPath is found! not empty!
            //check log file is exsit or not exsit!
            for (int i = 0; i < logPathArray.size(); i++) {
                String filePath = logPathArray.get(i);
                // Missing files are skipped with a warning rather than failing the check. For
                // example, logPath [a, b] where only b exists leaves the list as [b] and still
                // succeeds.
                if (FileUtil.checkFileExsits(filePath)) {
                    mExistLogFileList.add(filePath);
                } else {
                    LogUtil.w("TGPA", "src log file is not existed, filePath: " + filePath);
                }
            }

            //check exsitLogFileList whether size is over 0 or not!
            if (mExistLogFileList.size() <= 0) {
                LogUtil.e("TGPA", "no log file is existed!");
                errorCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                return errorCode;
            } else {
                // This is the last assignment to errorCode, so nothing in the photo or video
                // sections below can change the returned code.
                errorCode = ErrorCode.SUCCESS.getKey();
            }
        } else {
            LogUtil.e("TGPA", "logPath field was not found or empty!");
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return errorCode;
        }

        //check photo field is contained in param, can be empty!
        ArrayList<String> photoPath = extraListData.get("photoPath");
        if (photoPath != null && photoPath.size() > 0) {
            //check photo file is exsit or not exsit!
            for (int i = 0; i < photoPath.size(); i++) {
                String filePath = photoPath.get(i);
                if (FileUtil.checkFileExsits(filePath)) {
                    mExistPhotoFileList.add(filePath);
                } else {
                    LogUtil.w("TGPA", "src photo file is not existed, filePath: " + filePath);
                }
            }
        } else {
            LogUtil.w("TGPA", "photoPath field was not found or empty!");
        }
        //check exsitPhotoFileList whether size is over 0 or not, which can not affect whole task directly!
        if (mExistPhotoFileList.size() <= 0) {
            LogUtil.e("TGPA", "no photo file is existed!");
        }

        //check video field is contained in param, it can be empty!
        ArrayList<String> videoPath = extraListData.get("videoPath");
        if (videoPath != null && videoPath.size() > 0) {
            //check video file is exsit or not exsit!
            for (int i = 0; i < videoPath.size(); i++) {
                String filePath = videoPath.get(i);
                if (FileUtil.checkFileExsits(filePath)) {
                    mExistVideoFileList.add(filePath);
                } else {
                    LogUtil.w("TGPA", "src video file is not existed, filePath: " + filePath);
                }
            }
        } else {
            LogUtil.w("TGPA", "videoPath field was not found or is empty!");
        }
        //check exsitVideoFileList whether size is over 0 or not
        if (mExistVideoFileList.size() <= 0) {
            LogUtil.e("TGPA", "no video file is existed!");
        }


        return errorCode;
    }


    @Override
    public int checkParam(HashMap<String, String> extraData) {
        int ret = ErrorCode.SUCCESS.getKey();
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        //check all required param fields
        if (extraData.get("apkVersion") == null || extraData.get("resVersion") == null ||
                extraData.get("pipelineName") == null || extraData.get("buildID") == null ||
                extraData.get("testerName") == null || extraData.get("testerAccount") == null ||
                extraData.get("openID") == null) {
            LogUtil.e("TGPA", "param field is not all matched! ple check!");
            ret = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ret;
    }


    /**
     * Holds a parsed token-server reply: the numeric code, the errmsg text and the data object
     * flattened into string values. Code starts at -1 so an unparsed reply never looks like
     * success (code 0).
     */
    static class TaskConfig {
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();

        /**
         * The reply must contain "code", "errmsg" and a "data" object. A missing key throws
         * JSONException and returns false, but any fields assigned before that point stay set.
         */
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");

                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                Iterator<String> it = dataJsonObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Null values are left out of the map, so data.get returns null for them
                    // exactly as for an absent key.
                    if (!dataJsonObj.isNull(key)) {
                        data.put(key, dataJsonObj.getString(key));
                    }
                }
            } catch (JSONException e) {
                LogUtil.e("TGPA", e.toString());
                return false;
            }
            return true;
        }
    }


    /**
     * Upload destination and credential taken from the token reply. url is the PUT target and
     * accessCode is passed to HttpUtil.putFile with it.
     */
    private static class CosInfo {
        public String url;
        public String accessCode;

        public CosInfo(String url, String accessCode) {
            this.url = url;
            this.accessCode = accessCode;
        }
    }

    /**
     * Performs one upload run on a pool thread. Several helpers write taskExecuteResult as they
     * fail, and the value it holds when run finishes is what gets reported.
     */
    private static class AsyncTask implements Runnable {
        /**
         * Subdirectory under the app's external files dir where the zips are built. It is emptied
         * at the start of every run.
         */
        private static final String TAPD_UPLOAD_DIR = "TGPA/ENQ/tapdUpload";
        private String urlPath;
        private LocalTaskParam localParam;
        private String uuid;
        private VmpCallback customPipeCallback;
        private ArrayList<String> existLogFileList;
        private ArrayList<String> existPhotoFileList;
        private ArrayList<String> existVideoFileList;
        private LocalTaskResult taskExecuteResult;

        private long taskExecuteTime = 0;
        /**
         * Seeded with twelve keys set to empty strings, so the cloud report always carries them
         * even when a stage is never reached. The *ZipCosPath keys are added only once a token has
         * been obtained.
         */
        private HashMap<String, String> reportData = new HashMap<String, String>() {
            {
                put("exsitLogFiles", "");
                put("logZipName", "");
                put("logZipSize", "");
                put("logZipMD5", "");

                put("exsitPhotoFiles", "");
                put("photoZipName", "");
                put("photoZipSize", "");
                put("photoZipMD5", "");

                put("exsitVideoFiles", "");
                put("videoZipName", "");
                put("videoZipSize", "");
                put("videoZipMD5", "");
            }
        };

        public AsyncTask(String urlPaths, LocalTaskParam param, String uuids, VmpCallback customPipeCallbacks,
                         ArrayList<String> logList, ArrayList<String> photoList, ArrayList<String> videoList) {
            this.urlPath = urlPaths;
            localParam = param;
            uuid = uuids;
            customPipeCallback = customPipeCallbacks;
            existLogFileList = logList;
            existPhotoFileList = photoList;
            existVideoFileList = videoList;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            try {
                //prepare upload dir
                if (!prepareUploadDir()) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_SYSTEM_NO_FILE, "create enq tapd dir failed");
                    return;
                }

                //check log files exist
                if (existLogFileList.size() <= 0) {
                    taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_SYSTEM_NO_FILE, "no log file is existed!");
                    return;
                }

                //upload log files to tapd cos
                LocalTaskResult logUploadCode;
                // Log upload is the only stage whose failure ends the run, and its LocalTaskResult
                // with a specific code becomes the final result.
                if ((logUploadCode = uploadLog2Cos()).errorCode != ErrorCode.SUCCESS) {
                    taskExecuteResult = logUploadCode;
                    return;
                } else {
                    LogUtil.d("TGPA", "upload all log files to cos success!");
                }
                //upload photo files to tapd cos
                if (existPhotoFileList.size() <= 0) {
                    LogUtil.d("TGPA", "no photo file is exist!");
                } else {
                    if (uploadPhoto2Cos()) {
                        LogUtil.d("TGPA", "upload all photo files to cos success!");
                    } else {
                        LogUtil.d("TGPA", "upload all photo files to cos failed!");
                    }
                }
                //upload video files to tapd cos
                if (existVideoFileList.size() <= 0) {
                    LogUtil.d("TGPA", "no video file is exist!");
                } else {
                    if (uploadVideo2Cos()) {
                        LogUtil.d("TGPA", "upload all video files to cos success!");
                    } else {
                        LogUtil.d("TGPA", "upload all video files to cos failed!");
                    }
                }
                //set all files to upload success
                taskExecuteResult = new LocalTaskResult(ErrorCode.SUCCESS, "execute tapd task success!");
            } catch (Exception e) {
                // Any exception thrown by a helper becomes ERROR_TASK_FAIL_UNKNOWN, with the
                // exception text as the description.
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_TASK_FAIL_UNKNOWN, e.toString());
            } finally {
                // The finally block runs on every return above, so each run reports to the game
                // and the cloud once, whether it succeeded or failed. Throwables are caught so
                // they do not escape into the pool thread.
                try {
                    taskExecuteTime = System.currentTimeMillis() - start;
                    LogUtil.d("TGPA", "execute task for tapd finished! code: " + taskExecuteResult.errorCode.getKeyStr() + " , desc: " + taskExecuteResult.errorDesc);
                    LogUtil.d("TGPA", "execute task for tapd finished! total time: " + taskExecuteTime);
                    reportTaskExecuteResult2Game();
                    reportTaskExecuteResult2Cloud();
                } catch (Throwable e) {
                    LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        /**
         * Zips the photos, records their size and MD5, gets a token, PUTs the zip with up to three
         * attempts and deletes it on success. When any step fails it returns false, and a zip that
         * failed to upload stays on disk at the logged path.
         */
        private boolean uploadPhoto2Cos() {
            //compress photo files to zip file
            reportData.put("exsitPhotoFiles", existPhotoFileList.toString());
            // The task uuid keeps names unique per run; uuid "abc" gives
            // "uploadPhotoFile_abc.zip".
            String photoZipName = String.format("uploadPhotoFile_%s.zip", uuid);
            String photoZipPath = prepareTestFiles2Zip(existPhotoFileList, photoZipName);
            if (!FileUtil.checkFileExsits(photoZipPath)) {
                LogUtil.e("TGPA", "compress photo files to zip error!");
                return false;
            }

            //prepare user info for tapd server
            long photoZipSize = FileUtil.getFileSize(photoZipPath);
            String photoZipMD5 = CosSigUtil.getFileMD5(photoZipPath);
            reportData.put("photoZipName", photoZipName);
            reportData.put("photoZipSize", String.valueOf(photoZipSize));
            reportData.put("photoZipMD5", photoZipMD5);

            //get tapd file token for cos
            CosInfo photoCosInfo;
            photoCosInfo = prepareCosInfo(photoZipName, photoZipSize, photoZipMD5);
            if (photoCosInfo == null) {
                LogUtil.e("TGPA", "get photo cosinfo from server failed!");
                return false;
            }
            reportData.put("photoZipCosPath", photoCosInfo.url);

            //upload photo file to tapd cos
            if (!tryUploadFiles2Cos(photoZipPath, photoCosInfo)) {
                Log.e("TGPA", "upload photo zip file to cos try 3 times failed! ple manual upload it, path: " + photoZipPath);
                return false;
            }

            //upload tapd photo file success
            FileUtil.deleteFile(photoZipPath);
            return true;
        }

        /**
         * Same sequence as uploadPhoto2Cos, applied to the video list and writing the video*
         * report keys.
         */
        private boolean uploadVideo2Cos() {
            //compress video files to zip file
            reportData.put("exsitVideoFiles", existVideoFileList.toString());
            String videoZipName = String.format("uploadVideoFile_%s.zip", uuid);
            String videoZipPath = prepareTestFiles2Zip(existVideoFileList, videoZipName);
            if (!FileUtil.checkFileExsits(videoZipPath)) {
                LogUtil.e("TGPA", "compress video files to zip error!");
                return false;
            }

            //prepare user info for tapd server
            long videoZipSize = FileUtil.getFileSize(videoZipPath);
            String videoZipMD5 = CosSigUtil.getFileMD5(videoZipPath);
            reportData.put("videoZipName", videoZipName);
            reportData.put("videoZipSize", String.valueOf(videoZipSize));
            reportData.put("videoZipMD5", videoZipMD5);

            //get tapd file token for cos
            CosInfo videoCosInfo = prepareCosInfo(videoZipName, videoZipSize, videoZipMD5);
            if (videoCosInfo == null) {
                LogUtil.e("TGPA", "get video cos info from server failed!");
                return false;
            }
            reportData.put("videoZipCosPath", videoCosInfo.url);

            //upload video file to tapd cos
            if (!tryUploadFiles2Cos(videoZipPath, videoCosInfo)) {
                Log.e("TGPA", "upload video zip file to cos try 3 times failed! ple manual upload it, path: " + videoZipPath);
                return false;
            }

            //upload tapd video file success
            FileUtil.deleteFile(videoZipPath);
            return true;
        }

        /**
         * Same zip, token and upload sequence, but returns a LocalTaskResult instead of a boolean.
         * A failed zip returns ERROR_SYSTEM_COMPRESS, a missing token ERROR_HTTP_RESP_NULL, failed
         * uploads ERROR_HTTP_UPLOAD_TIMEOUT, and success SUCCESS.
         */
        private LocalTaskResult uploadLog2Cos() {
            //compress log files to zip file
            reportData.put("exsitLogFiles", existLogFileList.toString());
            String logZipName = String.format("uploadLogFile_%s.zip", uuid);
            String logZipPath = prepareTestFiles2Zip(existLogFileList, logZipName);
            if (!FileUtil.checkFileExsits(logZipPath)) {
                LogUtil.e("TGPA", "compress log files to zip error! filename: " + logZipName);
                return new LocalTaskResult(ErrorCode.ERROR_SYSTEM_COMPRESS, "zip files error! filename: " + logZipName);
            }

            //prepare user info for tapd server
            long logZipSize = FileUtil.getFileSize(logZipPath);
            String logZipMD5 = CosSigUtil.getFileMD5(logZipPath);
            reportData.put("logZipName", logZipName);
            reportData.put("logZipSize", String.valueOf(logZipSize));
            reportData.put("logZipMD5", logZipMD5);
            

            //get tapd file token for cos
            TransceiverManager.getInstance().refreshNetworkInfo();
            CosInfo logCosInfo = prepareCosInfo(logZipName, logZipSize, logZipMD5);
            if (logCosInfo == null) {
                LogUtil.e("TGPA", "get log cosinfo from server failed!");
                return new LocalTaskResult(ErrorCode.ERROR_HTTP_RESP_NULL, "get log cosinfo from server failed!");
            }
            reportData.put("logZipCosPath", logCosInfo.url);

            //upload log file to tapd cos
            if (!tryUploadFiles2Cos(logZipPath, logCosInfo)) {
                // The zip is not deleted on this path, so the logged path still points to the
                // file.
                LogUtil.e("TGPA", "upload log zip file to cos try 3 times failed! ple manual upload it, path: " + logZipPath);
                return new LocalTaskResult(ErrorCode.ERROR_HTTP_UPLOAD_TIMEOUT, "upload log zip file to cos try 3 times failed!");
            }

            //upload tapd log file success
            FileUtil.deleteFile(logZipPath);
            return new LocalTaskResult(ErrorCode.SUCCESS, "upload log zip file to cos success!");
        }

        /**
         * Returns true when the directory already existed, after emptying it, or was just created.
         * Returns false only if createDirs fails.
         */
        private boolean prepareUploadDir() {
            //prepare zip file dir
            String appExDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());//get sdcard/android/data/package/files/xxx
            String zipDirPath = String.format("%s/%s", appExDir, TAPD_UPLOAD_DIR);
            boolean checkStatus;
            if (FileUtil.checkDirExsits(zipDirPath)) {//check dir existed or not!
                checkStatus = true;
                FileUtil.clearFiles(zipDirPath, 1);//clear all files on this path
            } else {//create dir
                checkStatus = FileUtil.createDirs(zipDirPath);
            }
            return checkStatus;
        }

        /**
         * Builds <external files dir>/TGPA/ENQ/tapdUpload/<zipFileName> and returns that path, or
         * null when compression fails. Callers then check that the returned path names an existing
         * file.
         */
        private String prepareTestFiles2Zip(ArrayList<String> sourceFiles, String zipFileName) {
            String appExDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());//get sdcard/android/data/package/files/xxx
            String zipFilePath = String.format("%s/%s/%s", appExDir, TAPD_UPLOAD_DIR, zipFileName);

            //compress files!
            if (!FileUtil.compressMultiFiles(sourceFiles, zipFilePath)) {
                zipFilePath = null;
            }
            return zipFilePath;
        }

        /**
         * Makes up to three token requests and stops at the first non-null reply. For example,
         * replies null, null, body parse on attempt three; replies null ×3 leave tryTimes at 3 and
         * return null.
         */
        private CosInfo prepareCosInfo(String fileName, long zipFileSize, String zipFileMD5) {
            //request file token from tapd server
            String respData;
            CosInfo cosInfo = null;
            int tryTimes;
            for (tryTimes = 0; tryTimes < 3; tryTimes++) {// try 3 times
                respData = tryGetCosInfo(fileName, zipFileSize, zipFileMD5);
                if (respData != null) {
                    LogUtil.i("TGPA", String.format("remote server response: %s", respData));
                    // The loop breaks even if parsing fails, so a non-null but unusable reply
                    // returns null with no further attempt.
                    cosInfo = parseGetFileTokenResp(respData);
                    break;
                } else {
                    LogUtil.d("TGPA", "get tapd cos token response null! times:" + (tryTimes + 1));
                }
            }
            if (tryTimes == 3) {
                LogUtil.e("TGPA", "get tapd cos token failed!");
                return null;
            }
            return cosInfo;
        }

        private String tryGetCosInfo(String fileName, long zipFileSize, String zipFileMD5) {
            //generate request message data
            HashMap<String, String> param = new HashMap<>(localParam.param);
            param.put("filename", fileName);
            param.put("filesize", String.valueOf(zipFileSize));
            param.put("md5", zipFileMD5);

            CustomPipeReq customPipeReq = new CustomPipeReq(param);
            String requestData = customPipeReq.generatePostParam();
            if (requestData == null) {
                LogUtil.e("TGPA", "generate requestData failed");
                // Records ERROR_PARAM_REQ_INVALID and returns null, which prepareCosInfo counts as
                // a failed attempt and retries.
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_REQ_INVALID, "generate requestData failed");
                return null;
            }
            LogUtil.i("TGPA", String.format("request remote server Data: %s", requestData));

            //send requestParam to remote server to get file cos info
            HttpUtil postClient = new HttpUtil();
            postClient.setmConnectTimeout(1000);
            postClient.setmReadTimeout(3000);

            // prepareCosInfo treats a null result as a failed attempt and any other value as the
            // server reply.
            return postClient.post(urlPath, requestData);
        }

        /**
         * Tries the PUT up to three times and stops at the first success. Each failed attempt
         * overwrites taskExecuteResult, so the last failure's code is the one kept.
         */
        private boolean tryUploadFiles2Cos(String zipFilePath, CosInfo cosInfo) {
            boolean result = false;
            int tryTimes;
            for (tryTimes = 0; tryTimes < 3; tryTimes++) {
                result = uploadFile2Cos(zipFilePath, cosInfo);
                if (result) {
                    break;
                } else {
                    LogUtil.e("TGPA", "upload files to cos failed! times: " + (tryTimes + 1));
                }
            }

            return result;
        }

        /**
         * Maps the PUT status code to a result: 0 means no response, 200 means success, and
         * anything else counts as an authorization failure.
         */
        private boolean uploadFile2Cos(String zipFilePath, CosInfo cosInfo) {
            boolean success = false;

            HttpUtil uploadClient = new HttpUtil();
            uploadClient.setmReadTimeout(3000);
            uploadClient.setmConnectTimeout(3000);
            int uploadCode = uploadClient.putFile(cosInfo.url, cosInfo.accessCode, zipFilePath);

            if (uploadCode == 0) {
                LogUtil.d("TGPA", "cosServer resp is null");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_HTTP_RESP_NULL, "cosServer resp is null");
            } else if (uploadCode == HttpURLConnection.HTTP_OK) {
                LogUtil.d("TGPA", "upload file to cos ok");
                success = true;
            } else {
                LogUtil.e("TGPA", "cosServer response: auth fail");
                taskExecuteResult = new LocalTaskResult(ErrorCode.ERROR_AUTH_COS, "cosServer response: auth fail");
            }
            return success;
        }

        /**
         * Returns a CosInfo only when the reply parses, its code is 0, and both authCodes and
         * cosHost are non-null with at least two characters. For example, code 0 with cosHost "x"
         * yields null.
         */
        private CosInfo parseGetFileTokenResp(String resp) {
            CosInfo info = null;
            if (resp != null) {
                try {
                    TaskConfig respConfig = new TaskConfig();
                    // Malformed JSON throws here, is caught below, and leaves info as null.
                    JSONObject respJson = new JSONObject(resp);
                    if (respConfig.parseJson(respJson) && respConfig.code == 0) {
                        String cosAccessCode = respConfig.data.get("authCodes");
                        String cosUrl = respConfig.data.get("cosHost");
                        if (cosAccessCode != null && cosAccessCode.length() >= 2 && cosUrl != null && cosUrl.length() >= 2) {
                            info = new CosInfo(cosUrl, cosAccessCode);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return info;
        }

        private void showTaskExecuteResultByToast(final LocalTaskResult taskResult) {
            // run executes on a pool thread, so the Toast is posted to the main looper to show it
            // on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg;
                    msg = String.format(Locale.ENGLISH, "tapd result: %d, desc: %s", taskResult.errorCode.getKey(), taskResult.errorDesc);
                    Toast.makeText(TransceiverManager.getInstance().getAppContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        private void reportTaskExecuteResult2Game() {
            try {
                // show local task result info by toast
                if (TransceiverManager.getInstance().getControlConfig().getLocalTaskShowToastAvailable()) {
                    showTaskExecuteResultByToast(taskExecuteResult);
                }

                //notify upload cos result to game
                JSONObject jsonData = new JSONObject();
                JSONObject callbackData = new JSONObject();
                JSONObject detailData = new JSONObject();

                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("data", callbackData);
                detailData.put("code", taskExecuteResult.errorCode.getKeyStr());
                detailData.put("msg", taskExecuteResult.errorDesc);
                detailData.put("param", LocalTaskParam.generateJsonStr(localParam));
                detailData.put("cmd", localParam.cmd);
                jsonData.put("localTaskApi", detailData);

                // Without a callback the game gets no notification; the cloud report still follows
                // from run.
                if (customPipeCallback != null) {
                    LogUtil.e("TGPA", "callback data for game data: " + jsonData.toString());
                    customPipeCallback.notifySystemInfo(jsonData.toString());
                } else {
                    LogUtil.e("TGPA", "callback data for game failed, callback is null!");
                }
                
            } catch (Exception e) {
                // Exceptions are swallowed here so reportTaskExecuteResult2Cloud still runs
                // afterwards in run's finally block.
                LogUtil.e("TGPA", "make report data for game exception!");
            }
        }

        /**
         * Merges the per-stage reportData with task identity, the final code and the elapsed time,
         * then sends the same map through two channels under the event name "localTaskApiTapd".
         */
        public void reportTaskExecuteResult2Cloud() {
            try {
                //report task execute result to cloud
                HashMap<String, String> msg = new HashMap<>(reportData);

                msg.put("type", localParam.type);
                msg.put("cmd", localParam.cmd);
                msg.put("name", localParam.name);
                msg.put("param", LocalTaskParam.generateJsonStr(localParam));
                msg.put("taskUuid", uuid);
                // invokeCode is always sent as an empty string from this task.
                msg.put("invokeCode", "");
                msg.put("executeCode", taskExecuteResult.errorCode.getKeyStr());
                // executeTime is the run's elapsed time, taken from System.currentTimeMillis
                // differences and measured from the start of run until the finally block.
                msg.put("executeTime", String.valueOf(taskExecuteTime));

                JSONObject callbackData = new JSONObject();
                callbackData.put("result", taskExecuteResult.errorCode.getKeyStr());
                msg.put("executeResult", callbackData.toString());

                //report data cloud
                ReportBase.report("localTaskApiTapd", msg);

                //report data to self-build server
                ReportBase.getInstance().report2SelfServer("localTaskApiTapd", msg);

            } catch (Throwable e) {
                LogUtil.d("TGPA", "report task execute result exception!");
            }

        }
    }
}
