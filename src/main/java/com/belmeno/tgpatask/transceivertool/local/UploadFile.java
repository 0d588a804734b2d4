/*
 * Runs a local task that sends one file from the app's own storage to a cloud object store.
 * exceuteLocalTask checks the "filename" parameter with checkParam, then hands a runnable to the
 * cached thread pool and returns without waiting. The runnable posts the file's size and MD5 to
 * the configured host's getfiletoken endpoint and reads an auth code and a storage host from the
 * reply. It then zips the file under the external files dir, PUTs the zip and deletes it. Its
 * finally block always sends the outcome to the callback as JSON and reports it with the elapsed
 * time through ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.content.Context;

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

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements ILocalTask {

    /**
     * The returned code only reflects the parameter checks; the upload's own result reaches the
     * caller later, through customPipeCallback.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam paramData, String uuid, VmpCallback customPipeCallback) {
        int resultCode = checkParam(paramData.param);
        if(resultCode == ErrorCode.SUCCESS.getKey()){
            // The token endpoint is the configured host with an https scheme and the path
            // enq/getfiletoken appended.
            String hostStr = "https://" + TransceiverManager.getInstance().getBaseConfig().getHost();
            String urlPath = String.format("%s/%s", hostStr, "enq/getfiletoken");
            AsyncTask asyncTask = new AsyncTask(urlPath, paramData, uuid, customPipeCallback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            resultCode = ErrorCode.SUCCESS.getKey();

        }
        return resultCode;
    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        // Checks run in order and the first failure decides the code: the app context must be set,
        // the filename must be at least two characters, and the path must resolve inside the app's
        // own folders. The param map itself must not be null.
        int code = ErrorCode.SUCCESS.getKey();
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "please init first");
            code = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else if (param.get("filename") == null || param.get("filename").length() < 2) {
            LogUtil.e("TGPA", "no filename");
            code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else if (!isWithinPackagePath(param.get("filename"), TransceiverManager.getInstance().getAppContext())) {
            LogUtil.e("TGPA", "can not upload other app data");
            code = ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }

        return code;
    }

    /** Whether the file lies in the app's own data folder or its own folder on external storage. */
    private static boolean isWithinPackagePath(String fileName, Context context) {
        try {
            String canonicalPath = new File(fileName).getCanonicalPath();
            // getExternalFilesDir can return null when external storage is unavailable; the null
            // entry in the array is then skipped and only the internal data folder is allowed.
            File exFilesDir = context.getExternalFilesDir(null);
            for (File dir : new File[] {context.getFilesDir().getParentFile(), exFilesDir == null ? null : exFilesDir.getParentFile()}) {
                if (dir != null && canonicalPath.startsWith(dir.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            LogUtil.e("TGPA", e.toString());
            return false;
        }
    }

    /**
     * Each instance handles one upload. cosAccessCode and cosUrl are filled by parseResp before
     * the PUT reads them.
     */
    private static class AsyncTask implements Runnable {
        private String urlPath;
        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;
        private String uuid;
        private String cosAccessCode;
        private String cosUrl;

        /**
         * Starts as SUCCESS; each failing step overwrites it and returns early, so the finally
         * block reports the first failure.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();


        AsyncTask(String urlPaths, LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {
            urlPath = urlPaths;
            rawData = rawDatas;
            uuid = uuids;
            customPipeCallback = customPipeCallbacks;

        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            // executeTime is measured from here, so it covers hashing, the token request, zipping
            // and the upload.
            long startTime = System.currentTimeMillis();
            String filePath = rawData.param.get("filename");
            try {
                // checkParam only checks where the path points, not that the file exists, so
                // existence is checked here at run time.
                if (!FileUtil.checkFileExsits(filePath)) {
                    LogUtil.e("TGPA", "src file is not existed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    resMsg = "src file is not existed";
                    return;
                }

                // Working on a copy leaves rawData.param as the caller gave it, so filesize and
                // md5 are sent to the server without being added to the caller's map.
                HashMap<String, String> param = new HashMap<>(rawData.param);
                param.put("filesize", String.valueOf(FileUtil.getFileSize(filePath)));
                param.put("md5", CosSigUtil.getFileMD5(filePath));

                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(param);
                String requestData = customPipeReq.generatePostParam();
                // A null request body means the parameters could not be encoded, and the task ends
                // with ERROR_PARAM_REQ_INVALID.
                if (requestData == null) {
                    LogUtil.e("TGPA", "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                    return ;
                } else {
                    LogUtil.i("TGPA", String.format("request remote server Data:%s", requestData));
                }
                HttpUtil postClient = new HttpUtil();
                // The token request allows 1 s to connect and 3 s to read; the upload below uses 3
                // s for both.
                postClient.setmConnectTimeout(1 * 1000);
                postClient.setmReadTimeout(3 * 1000);

                String res = postClient.post(urlPath, requestData);
                if (res == null) {
                    LogUtil.e("TGPA", "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    return ;
                } else {
                    // the response carries the upload auth code, so its body is not logged
                    LogUtil.i("TGPA", "remote server response received");
                }
                // Besides validating the reply, parseResp stores the auth code and storage URL in
                // this object's fields for the upload.
                if (!parseResp(res)) {
                    LogUtil.e("TGPA", "remote server invalid response");
                    resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                    resMsg = "invalid response";
                    return ;
                }

                //create dir and zip
                String zipDirPath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/upload");
                // The zip goes into ENQSDK/upload under the external files dir; the task fails if
                // that folder cannot be made.
                if (!FileUtil.createDirs(zipDirPath)) {
                    LogUtil.e("TGPA", "create dir failed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    resMsg = "create dir failed";
                    return ;
                }
                // The zip name carries the task uuid, so uuid abc gives uploadFile_abc.zip. An
                // existing file with that name ends the task instead of being overwritten.
                String zipFilePath = String.format("%s/uploadFile_%s.zip", zipDirPath, uuid);
                if (FileUtil.checkFileExsits(zipFilePath)) {
                    LogUtil.e("TGPA", "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    resMsg = "create dir failed";
                    return ;
                }
                if (!FileUtil.compress(filePath, zipFilePath)) {
                    LogUtil.e("TGPA", "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    resMsg = "create dir failed";
                    return ;
                }
                //post file
                HttpUtil uploadClient = new HttpUtil();
                uploadClient.setmReadTimeout(3 * 1000);
                uploadClient.setmConnectTimeout(3 * 1000);
                // The zip is deleted right after the PUT, whatever the status. Status 0 is treated
                // as no response, 200 as success, and any other value as an auth failure from the
                // store.
                int uploadCode = uploadClient.putFile(cosUrl, cosAccessCode, zipFilePath);
                FileUtil.deleteFile(zipFilePath);
                //check upload result
                if (uploadCode == 0) {
                    LogUtil.d("TGPA", "cosServer resp is null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "cosServer resp is null";
                } else if (uploadCode == 200) {
                    LogUtil.d("TGPA", "uplod file to cos, ok");
                } else {
                    LogUtil.e("TGPA", "cosServer response: auth fail");
                    resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    resMsg = "cosServer response: auth fail";
                }


            } catch (Exception e) {
                // Any exception replaces the code with ERROR_TASK_FAIL_UNKNOWN and uses the
                // exception text as the message.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
            }
            finally {
                try {
                    // The callback payload has the shape
                    // {"localTaskApi":{"code","msg","param","data":{"result"},"cmd"}}, with result
                    // holding the same code as a string.
                    callbackData.put("result", String.valueOf(resCode));
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    // The callback is optional; the report below is sent either way.
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }

                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    // invokeCode is always sent empty; executeCode carries the task's result code.
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.report("localTaskApi", msg);

                } catch (Exception e) {
                    // Failures while building or sending the callback and the report are only
                    // logged, so run never lets an exception escape to the thread pool.
                    LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        private boolean parseResp(String resp) {
            if (resp == null)
                return false;

            try {
                TaskConfig respConfig = new TaskConfig();
                JSONObject respJson = new JSONObject(resp);
                if (!respConfig.parseJson(respJson))
                    return false;

                if (respConfig.code != 0)
                    return false;

                cosAccessCode = respConfig.data.get("authCodes");
                cosUrl = respConfig.data.get("cosHost");

                if (cosAccessCode == null || cosAccessCode.length() < 2)
                    return false;
                if (cosUrl == null || cosUrl.length() < 2) {
                    return false;
                } else {
                    cosUrl = String.format("https://%s", cosUrl);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

    }

    static class TaskConfig {
        /**
         * Defaults to -1 so a config whose code was never read cannot pass the code-0 check.
         */
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();

        /**
         * Fails if code, errmsg or the data object is absent or has the wrong type. Data entries
         * with JSON null values are skipped, and the others are stored as text through getString,
         * so a number 5 is stored as "5".
         */
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                Iterator iterator = dataJsonObj.keys();
                String key = null;
                while (iterator.hasNext()) {
                    key = (String) iterator.next();
                    if (!dataJsonObj.isNull(key)) {
                        data.put(key, dataJsonObj.getString(key));
                    }
                }
                return true;
            } catch (JSONException e) {
                LogUtil.e("TGPA", e.toString());
                return false;
            }
        }
    }

}
