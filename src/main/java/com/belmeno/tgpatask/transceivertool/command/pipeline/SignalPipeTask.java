/*
 * Runs one remotely issued signal command and builds the reply map that describes its outcome. The
 * constructor copies the incoming message into `data` and pre-fills every reply key.
 * `checkParamValid` checks the signal and defaults `sensitiveInfo`. `executeTask` gates on two
 * config switches and the OS level, then dispatches on the signal value. Two fixed values turn SDK
 * verbose logging on or off through a log file under external storage, and any other value is
 * handed to the registered `signalPipeCallback` as JSON. The inherited `status`, `errorCode`,
 * `result` and `data` fields carry state between these steps.
 */
package com.belmeno.tgpatask.transceivertool.command.pipeline;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SignalPipeTask extends TNetCommandTask {

    /**
     * `data` is a new HashMap filled from `msg`, so the `sensitiveInfo` default added later
     * changes only this copy, not the caller's map.
     */
    public SignalPipeTask(String name, long taskID, String type, Map<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;

        result = new HashMap<>();
        data = new HashMap<>();
        data.putAll(msg);

        //初始化回包
        result.put("taskScene", taskScene);
        // Every reply key is created here, mostly as empty strings, so a task that returns early
        // still reports the full key set, with the unreached fields left blank.
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d",
                taskID, data.toString(),
                executeTaskStart));

        // This check sits before the try block, so returning here skips the finally block;
        // `event_code` and `event_total_time` stay empty strings in the reply.
        if (!TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable()) {
            LogUtil.d("TGPA", "[SignalPipeTask.executeTask] failed,callback func is closed");
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return;
        }

        try {
            //检查下发指令的总开关
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                LogUtil.e("TGPA", String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            //检查系统版本号
            if (!checkOSVerion()) {
                LogUtil.e("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckOSVerion fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            //regionBegin execute command signal
            {
                //check payload
                String signalCtx = data.get("signal");
                // A missing signal is reported with `ERROR_AUTH_DECRYPT`, not a parameter error
                // code.
                if (signalCtx == null) {
                    LogUtil.e("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckContext fail", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                    return;
                }

                // `compareToIgnoreCase` returning 0 means a case-insensitive match. The two fixed
                // values are handled here and never reach the game callback, even when one is
                // registered.
                if (0 == signalCtx.compareToIgnoreCase("D00QPGxYAdSXy67zRwv")) {
                    //指令相关 开启sdk日志模式
                    LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute begin ", taskID, signalCtx));
                    long callbackStart = System.currentTimeMillis();
                    int callbackExecuteRes = openSDKLogMode();
                    // `signal_time` is in milliseconds and times only the handler call, while
                    // `event_total_time` covers the whole of `executeTask`.
                    result.put("signal_time", String.valueOf(System.currentTimeMillis() - callbackStart));
                    LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute end ", taskID, signalCtx));

                    // The handler's own return code goes only into `signal_result`. If
                    // `openSDKLogMode` returns an error code, `errorCode` is still SUCCESS and
                    // `status` still ends as DONE.
                    result.put("signal_result", String.valueOf(callbackExecuteRes));
                    errorCode = ErrorCode.SUCCESS.getKey();
                } else if (0 == signalCtx.compareToIgnoreCase("D99QmaNDQhsfTUJMkWj")) {
                    //指令相关 关闭sdk日志模式
                    LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute begin ", taskID, signalCtx));
                    long callbackStart = System.currentTimeMillis();
                    int callbackExecuteRes = closeSDKLogMode();
                    result.put("signal_time", String.valueOf(System.currentTimeMillis() - callbackStart));
                    LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute end ", taskID, signalCtx));
                    result.put("signal_result", String.valueOf(callbackExecuteRes));

                    errorCode = ErrorCode.SUCCESS.getKey();
                } else if (null == TransceiverManager.getInstance().signalPipeCallback) {
                    //未注册信号管道回调
                    LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Fail:game callback unregisted ", taskID));

                    result.put("signal_time", "0");
                    result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());

                    errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                } else {
                    //其他指令相关
                    LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute begin ", taskID, signalCtx));
                    long callbackStart = System.currentTimeMillis();
                    JSONObject jsonData = new JSONObject();
                    // The signal is wrapped under the key "signalpipe", so the signal "abc" is
                    // passed as {"signalpipe":"abc"}. A JSONException from put is caught by the
                    // generic handler below.
                    jsonData.put("signalpipe", signalCtx);
                    int callbackExecuteRes = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonData.toString());
                    errorCode = ErrorCode.SUCCESS.getKey();
                    result.put("signal_time", String.valueOf(System.currentTimeMillis() - callbackStart));
                    LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute end ", taskID, signalCtx));
                    result.put("signal_result", String.valueOf(callbackExecuteRes));
                    errorCode = ErrorCode.SUCCESS.getKey();
                }

                // The address and network fields are filled only on paths that get this far, after
                // any of the four branches.
                result.put("client_addr", TransceiverManager.getInstance().localIp4);
                result.put("network_type", TransceiverManager.getInstance().netaccesstype);
                result.put("signal_name", signalCtx);

                status = TaskStatus.DONE.getKey();
            }

        } catch (Exception e) {
            // Any exception, including one thrown by the game callback, ends as FAILED with the
            // unknown-failure code. Reply fields set before the throw are kept.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();

            LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Fail:%s ", taskID, e.toString()));
        } finally {
            LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));
            // `event_code` is written for every path that entered the try block, whether it
            // returned early, finished or threw.
            result.put("event_code", String.valueOf(errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));

        }
    }

    @Override
    public boolean checkParamValid() {
        // The map is valid only when it has a "type" key and a non-null signal of 1 to 2048
        // characters; a 2049-character signal fails. `executeTask` checks the `type` field set in
        // the constructor, not this key.
        boolean bValid = true;
        if (null == data) {
            bValid = false;
        } else if (!data.containsKey("type")) {
            bValid = false;
        } else if (!data.containsKey("signal") || null == data.get("signal") || data.get("signal").length() < 1 || data.get("signal").length() > 2048) {
            bValid = false;
        } else {
            // `sensitiveInfo` is set to "" only once all other checks pass.
            if (!data.containsKey("sensitiveInfo") || null == data.get("sensitiveInfo")) {
                data.put("sensitiveInfo", "");
            }
        }

        return bValid;
    }

    private boolean checkOSVerion() {
        boolean result = false;
        // Returns true on API level 21 (LOLLIPOP) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Android_5
            result = true;
        }

        return result;
    }

    /**
     * 开启sdk日志模式
     * */
    private int openSDKLogMode(){
        int iRetCode = ErrorCode.SUCCESS.getKey();

        Context context = TransceiverManager.getInstance().getAppContext();
        // Without an app context no files are touched, and the caller gets
        // `ERROR_DATA_INIT_INVALID` back.
        if(null == context) {
            iRetCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            return iRetCode;
        }
        try {
            String logPath = FileUtil.getExFileDir(context);

            // The path is <external files dir>/TGPA/Log/vmpdebug.log, the marker init looks for.
            // closeSDKLogMode builds the same path, so the two must stay in step.
            String logFilepath = String.format("%s/TGPA/Log/%s", logPath, "vmpdebug.log");
            // The directory is created before the file so that `createFile` has a parent to write
            // into.
            FileUtil.createDirs(String.format("%s/TGPA/Log/", logPath));
            FileUtil.createFile(logFilepath);
            // The level is raised to VERBOSE only when `checkDebugLogFile` accepts the file.
            // Otherwise nothing changes, but the method still logs success and returns SUCCESS.
            if(LogUtil.checkDebugLogFile(logFilepath)){
                LogUtil.d("TGPA", "found log file. logfile path: " + logFilepath);
                LogUtil.setLevel(Log.VERBOSE);
            }

        } catch (Exception e) {
            LogUtil.e("TGPA", e.toString());
            // Any exception while building the path or creating the file maps to
            // `ERROR_SYSTEM_IO`.
            iRetCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
            return iRetCode;
        }

        LogUtil.i("TGPA", "开启SDK日志模式成功");

        return iRetCode;
    }

    /**
     * 关闭sdk日志模式
     * */
    private int closeSDKLogMode(){
        int iRetCode = ErrorCode.SUCCESS.getKey();

        Context context = TransceiverManager.getInstance().getAppContext();
        if(null == context) {
            iRetCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            return iRetCode;
        }
        try {
            String logPath = FileUtil.getExFileDir(context);
            // This must match the path built in `openSDKLogMode`, or the file that method created
            // would not be found and deleted.
            String logFilepath = String.format("%s/TGPA/Log/%s", logPath, "vmpdebug.log");
            //delete log file
            File flog = new File(logFilepath);
            if (flog.exists()) {
                // The boolean result of `delete` is only logged, and a failed delete does not
                // change the return code.
                LogUtil.v("TGPA", String.valueOf(flog.delete()));
            }
            //close all log mode
            LogUtil.closeAllLogMode();
            // This message is written through `android.util.Log` directly, not through `LogUtil`.
            Log.i("TGPA", "关闭SDK日志模式成功");

        } catch (Exception e) {
            LogUtil.e("TGPA", e.toString());
            iRetCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
            return iRetCode;
        }

        return iRetCode;
    }
}
