/*
 * Fetches the list of probe tasks and queues them on TransceiverManager, recording timing and
 * outcome in the result map. It first runs prepareAutoDns, which may resolve a random domain and
 * queue an AutoDnsTask. If the task cache is non-empty and no cloud query has happened yet, the
 * cached tasks are queued. Otherwise the task POSTs a TaskReq to probe_server, parses the
 * TaskConfig reply, stores the reported IPv4 address, queues the tasks and caches all of them. The
 * fields httpCode and taskIdList are per-run state that addTaskList and queryTaskFromCloud fill in
 * and that executeTask copies into the result.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.HttpBoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.TracertTask;
import com.belmeno.tgpatask.transceivertool.command.pipeline.SignalPipeTask;
import com.belmeno.tgpatask.transceivertool.command.syslog.SysLogTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.TaskConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.json.TaskReq;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {

    /**
     * Stays "-1" when no HTTP request is made, as on the cache path or when the request body
     * cannot be built.
     */
    private String httpCode = "-1";
    private String taskIdList = "";
    public AutoInitTask(String name, long taskId, String type, HashMap<String, String> msg, String taskScene) {
        super();
        this.name = name;
        this.taskScene = taskScene;
        taskID = taskId;
        this.type = type;
        data = new HashMap<>();
        data.putAll(msg);
        result = new HashMap<>();
        result.put("response_code","");
        result.put("taskScene", taskScene);
    }

    public void executeTask() {
        // Both per-run fields are reset so a repeated run on the same instance does not report the
        // previous run's HTTP code or append to its id list.
        httpCode = "-1";
        taskIdList="";
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i(tag,  String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d",
                taskID, data.toString(), executeTaskStart));
        long ldnsCost = prepareAutoDns();
        LogUtil.v(tag,String.valueOf(ldnsCost));
        int respResultCode = 0;
        //Use the task list from cache
        ArrayList<TaskConfigSub> availableCacheList = TaskCacheManager.getInstance().getAllTask();
        // The cache is used only while lastQueryTaskCloudTime is 0, and every run sets it at the
        // end, so only the first run can use the cache and later runs query the server even when
        // cached tasks exist.
        if (availableCacheList != null && availableCacheList.size()>0 && TransceiverManager.getInstance().lastQueryTaskCloudTime == 0) {
            // task_num reports the full cache size even though addTaskList queues at most ten; for
            // example, 14 cached tasks report 14 but queue 10.
            respResultCode = availableCacheList.size();
            addTaskList(availableCacheList);
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        }
        else {
            TaskReq ccTaskReq = new TaskReq(taskScene);
            String taskUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
                    "enq/probe_server");
            String requestStr = ccTaskReq.generatePostParam();
            // If the request body cannot be built, the task fails with ERROR_PARAM_REQ_INVALID and
            // task_num stays 0.
            if (requestStr == null) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,generate request info failed ", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            } else {
                LogUtil.i(tag, String.format(Locale.ENGLISH, "Taskid=%d  request_info:%s ", taskID, requestStr));
                respResultCode = queryTaskFromCloud(taskUrl, requestStr);
                if (respResultCode != -1) {
                    status = TaskStatus.DONE.getKey();
                    errorCode = ErrorCode.SUCCESS.getKey();
                } else {
                    // queryTaskFromCloud sets ERROR_HTTP_RESP_NULL for a null body, and that case
                    // becomes a retryable REDO; a parse error or any other exception becomes
                    // FAILED.
                    if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                        status = TaskStatus.REDO.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,response info is null ", taskID));
                    } else {
                        status = TaskStatus.FAILED.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH, "Taskid=%d Failed,parse response info failed ", taskID));
                    }
                }
            }
        }
        long initTime = System.currentTimeMillis()-executeTaskStart;
        LogUtil.i(tag, String.format(Locale.ENGLISH, "process done,cost %dms,errorCode=%d", initTime, errorCode));

        result.put("task_num", String.valueOf(respResultCode));
        result.put("ldns_time", String.valueOf(ldnsCost));
        // The HTTP time is the total minus the DNS time: a run that takes 3500 ms with 1200 ms
        // spent in DNS reports 2300. On the cache path this value still holds whatever time was
        // left after DNS.
        result.put("http_time", String.valueOf(initTime - ldnsCost));
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(initTime));
        result.put("http_code", httpCode);
        result.put("task_list", taskIdList);
        //Update the last query cloud task time
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }

    public boolean checkParamValid() {
        return true;
    }


    /**
     * Returns the number of tasks the server listed, or -1 when the body is null or the request or
     * parse throws. In both failure cases it leaves errorCode set for executeTask to pick the next
     * status.
     */
    private int queryTaskFromCloud(String url, String data) {
        int parseResultCode = -1;
        TaskConfig ccTaskConfig = new TaskConfig();
        HttpUtil postClient = new HttpUtil();
        postClient.setmConnectTimeout(3000);
        postClient.setmReadTimeout(3000);
        try {
            HashMap<String,String> resMap = postClient.postWithCode(url, data);
            String res = resMap.get("respData");
            // The HTTP code is recorded before the null-body check, so it is reported even when no
            // body came back.
            httpCode = resMap.get("httpCode");
            LogUtil.i(tag, String.format("cloudconfig response:%s", res));
            if(res == null)
            {
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                return parseResultCode;
            }
            JSONObject resJson = new JSONObject(res);
            ccTaskConfig.parseJson(resJson);
            result.put("response_code", String.valueOf(ccTaskConfig.code));
            TransceiverManager.getInstance().localIp4 = ccTaskConfig.ip;
            addTaskList(ccTaskConfig.task);//Add the current request of the task to execute
            //Save task list to local cache
            for(TaskConfigSub item:ccTaskConfig.task){
                TaskCacheManager.getInstance().addTaskCache(String.valueOf(item.taskID),item);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Parse Remote response Fail!");
            e.printStackTrace();
            errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
            return parseResultCode;
        }
        return ccTaskConfig.task.size();
    }


    private void addTaskList(List<TaskConfigSub> taskList)
    {
        // The list is capped at ten entries: with 14 items, only the first 10 are queued and
        // appear in task_list.
        int maxTaskNum = Math.min(taskList.size(),10);//limit the number of tasks to 10
        for (TaskConfigSub taskItem : taskList.subList(0,maxTaskNum)) {
            // Each id is appended with a leading comma, so ids 5 and 7 give ",5,7". The id is
            // added before the name is matched, so unsupported tasks also appear in the list.
            taskIdList = String.format(Locale.ENGLISH,"%s,%d", taskIdList, taskItem.taskID);
            // Names are matched without regard to case, and each task gets a fixed lowercase type
            // string; the name "log" maps to TransferFileTask.
            if (taskItem.name.compareToIgnoreCase("ping") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new PingTask(taskItem.name, taskItem.taskID, "ping", taskItem.msg, taskScene));
            } else if (taskItem.name.compareToIgnoreCase("boce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new BoceTask(taskItem.name, taskItem.taskID, "boce", taskItem.msg, taskScene));
            } else if (taskItem.name.compareToIgnoreCase("httpboce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new HttpBoceTask(taskItem.name, taskItem.taskID, "httpboce", taskItem.msg, taskScene));
            } else if (taskItem.name.compareToIgnoreCase("tracert") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TracertTask(taskItem.name, taskItem.taskID, "tracert", taskItem.msg, taskScene));
            } else if (taskItem.name.compareToIgnoreCase("syslog") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SysLogTask(taskItem.name, taskItem.taskID, "syslog", taskItem.msg, taskScene));
            } else if (taskItem.name.compareToIgnoreCase("log") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileTask(taskItem.name, taskItem.taskID, "log", taskItem.msg, taskScene));
            } else if (taskItem.name.compareToIgnoreCase("signal") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SignalPipeTask(taskItem.name, taskItem.taskID, "signal", taskItem.msg, taskScene));
            } else {
                LogUtil.i(tag, String.format("unsupport task type %s", taskItem.name));
            }
        }
    }

    /**
     * Returns the milliseconds spent resolving the random domain. It returns 0 when the ldns
     * switch is off, when randomUrl already exists, or when localDns4 is already known. Because
     * randomUrl is set before the localDns4 check, the lookup happens at most once for each value
     * of randomUrl.
     */
    private long  prepareAutoDns() {
        long dnsCost = 0;
        if (!TransceiverManager.getInstance().getBaseConfig().getLdnsSwitch()) {
            LogUtil.i(tag, "ldns has been close by baseConfig");
        }else if (TransceiverManager.getInstance().randomUrl  == null) {
            TransceiverManager.getInstance().randomUrl = String.format("%s.%s", CosSigUtil.getUUID(), TransceiverManager.getInstance().getBaseConfig().getLdnsDomain());
            // A null value or one of at most one character counts as unknown and triggers the
            // lookup.
            if(TransceiverManager.getInstance().localDns4 == null || TransceiverManager.getInstance().localDns4.length()<=1){
                // resolve the random domain, then queue a task that asks the server which dns resolved it
                LogUtil.i(tag, String.format("randomUrl = %s", TransceiverManager.getInstance().randomUrl));
                long getLDnsStart = System.currentTimeMillis();
                try{
                    InetAddress inetAddress = InetAddress.getByName(TransceiverManager.getInstance().randomUrl);
                    LogUtil.i(tag, inetAddress.toString());
                    // The AutoDnsTask is queued only when resolution succeeds. If it throws,
                    // randomUrl stays set, so later runs skip this block and the lookup is not
                    // repeated.
                    TransceiverManager.getInstance().addTaskList(-1, new AutoDnsTask("dns",1,"dns",new HashMap<>(), taskScene));
                }catch (Exception e){
                    LogUtil.i(tag,"InetAddress.getByName timeout");
                }
                // The cost is measured whether or not the lookup succeeded.
                dnsCost = System.currentTimeMillis() - getLDnsStart;
                LogUtil.i(tag, String.format(Locale.ENGLISH, "getByName cost time is %d", dnsCost));
            }
        }
        return dnsCost;
    }
}
