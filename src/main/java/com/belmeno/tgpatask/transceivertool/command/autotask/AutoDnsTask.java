/*
 * Finds out which local DNS resolver the device uses and stores the answer in
 * TransceiverManager.localDns4. If the protocol type contains "6" and an IPv6 address is already
 * known, it first refreshes that address from the getip endpoint. It then waits two seconds and
 * asks the probe_redis endpoint about the shared randomUrl, which AutoInitTask creates and
 * resolves before it queues this task. A non-empty reply gives DONE, an empty or null reply gives
 * REDO, and any exception gives FAILED.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

public class AutoDnsTask extends TNetCommandTask {

    public AutoDnsTask(String name, long taskId, String type, HashMap<String, String> msg, String taskScene) {
        super();
        this.name = name;
        this.taskScene = taskScene;
        taskID = taskId;
        this.type = type;
        data = new HashMap<>();
        data.putAll(msg);
        result = new HashMap<>();
        result.put("taskScene", taskScene);
    }

    public void executeTask() {
        LogUtil.i(tag, "[AutoDnsTask.executeTask] Begin! ");
        try {
            HttpUtil getClient = new HttpUtil();
            getClient.setmConnectTimeout(3000);
            getClient.setmReadTimeout(3000);

            //step1: get local public ip
            if (TransceiverManager.getInstance().netprottype.contains("6") &&
                    TransceiverManager.getInstance().localIp6!= null &&
                    TransceiverManager.getInstance().localIp6.length()>3) {
                LogUtil.i(tag, "begin get v6ip http request:");
                String getIpUrl;
                getIpUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getV6Host(),
                        "enq/getip");

                String resultIp = getClient.get(getIpUrl);
                LogUtil.i(tag, "getip response:" + resultIp);
                // Only a reply containing a colon replaces the stored address, as IPv6 text does;
                // other replies leave the old value.
                if (resultIp != null && resultIp.contains(":")) {
                    TransceiverManager.getInstance().localIp6 = resultIp;
                }
            }
            // step2:get local dns ip
            String domain = TransceiverManager.getInstance().randomUrl;
            String localDnsUrl;
            localDnsUrl = String.format("https://%s/%s?domain=%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
                    "enq/probe_redis", Base64.encodeToString(domain.getBytes(), Base64.NO_WRAP));
            LogUtil.i(tag, "autodns url :" + localDnsUrl);
            //step2.1:sleep 2s
            Thread.sleep(2*1000);
            String resultDns = getClient.get(localDnsUrl);
            if(resultDns!=null && resultDns.length()>0){
                LogUtil.i(tag, "dns response:" + resultDns);
                TransceiverManager.getInstance().localDns4 = resultDns;
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            }else {
                LogUtil.e(tag, "Fail: autodns result is null");
                // An empty or null reply sets REDO rather than FAILED, so checkState will let the
                // task run again.
                status = TaskStatus.REDO.getKey();
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            }

        }catch(Exception e) {
            LogUtil.e(tag, "Fail:" + e.toString());
            // This also covers an interrupted sleep and a null randomUrl, which checkParamValid is
            // meant to rule out before execution.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }finally {
            LogUtil.i(tag, "Success:" + TransceiverManager.getInstance().localDns4);
        }
    }

    /**
     * The only requirement is that randomUrl has already been set.
     */
    public boolean checkParamValid() {
        boolean checkPass = false;
        if (TransceiverManager.getInstance().randomUrl != null){
            checkPass = true;
        }
        return checkPass;
    }
}
