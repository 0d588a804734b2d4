/*
 * Handles a custom pipe local task. It checks that a cmdId parameter is present, then forwards the
 * task's parameters over HTTPS to a backend endpoint on a cached thread pool. exceuteLocalTask
 * calls checkParam first and schedules the request only when checkParam returns the success code.
 * The caller therefore gets a validation code at once and never sees the server reply. The
 * runnable builds the POST body from the task parameters and posts it. In every outcome it passes
 * a localTaskApi JSON result to the optional callback and sends a report with the execution code
 * and elapsed time.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomPipe implements ILocalTask {
    /**
     * 响应该命令
     *
     * @param extraData 额外参数
     * @return 错误码
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        // Validation must pass before anything is scheduled; a failing code is returned unchanged
        // and no request, callback or report happens.
        int paramCode = checkParam(extraData.param);
        if (paramCode == ErrorCode.SUCCESS.getKey()) {
            // 转发请求至后台
            String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/custompipe");
            AsyncTask asyncTask = new AsyncTask(hostPath, extraData, uuid, customPipeCallback);
            // The request runs off the calling thread, so the success code returned below only
            // means the task was queued.
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            paramCode = ErrorCode.SUCCESS.getKey();
        }
        return paramCode;
    }

    /**
     * @param extraData 额外的参数
     * @return 错误码
     */
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        int errorCode = ErrorCode.SUCCESS.getKey();
        // The app context is checked first, so an uninitialised manager is reported before any
        // parameter problem.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("TGPA", "please init first");
            errorCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else if (extraData.get("cmdId") == null || !extraData.containsKey("cmdId") || extraData.get("cmdId").length() < 2) {
            LogUtil.e("TGPA", "no cmdId");
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return errorCode;
    }

    /**
     * Carries everything the request needs so it can run on a pool thread; being static, it reads
     * no state from the CustomPipe instance.
     */
    private static class AsyncTask implements Runnable {
        String urlPath;
        VmpCallback customPipeCallback;
        LocalTaskParam rawData;
        String uuid;

        AsyncTask(String urlPaths, LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {
            this.urlPath = urlPaths;
            this.rawData = rawDatas;
            this.uuid = uuids;
            this.customPipeCallback = customPipeCallbacks;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            int resCode = ErrorCode.SUCCESS.getKey();
            long startTime = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(rawData.param);
                String requestData = customPipeReq.generatePostParam();
                // A null body from CustomPipeReq is treated as a request-parameter error, and no
                // HTTP call is made.
                if (requestData == null) {
                    LogUtil.e("TGPA", "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                } else {
                    HttpUtil postClient = new HttpUtil();
                    // One second to connect and three seconds to read bound how long a pool thread
                    // waits on a slow or silent server.
                    postClient.setmConnectTimeout(1000);
                    postClient.setmReadTimeout(3000);
                    String res = postClient.post(urlPath, requestData);
                    if (res != null) {
                        callbackData.put("result", res);
                        LogUtil.i("TGPA", String.format("response:%s", res));
                    } else {
                        //保证result返回一个空值
                        resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                        resMsg = "no response from remote svr";
                        LogUtil.i("TGPA", "response:null");
                        callbackData.put("result", "");
                    }
                }
            } catch (Exception e) {
                // Any exception from refreshing network info, building the body or posting lands
                // here, with the generic failure code and the exception text as the message.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
            } finally {
                // This block runs on success and failure alike, so the callback and the report
                // always carry the final resCode; its own try keeps an error in the callback or
                // the report from leaving the runnable.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }

                    // Elapsed milliseconds are measured from the start of run and include the
                    // request plus building and delivering the callback payload.
                    long executeTime = System.currentTimeMillis() - startTime;
                    // 上报数据
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.report("localTaskApi", msg);
                } catch (Exception e) {
                    LogUtil.e("TGPA", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
