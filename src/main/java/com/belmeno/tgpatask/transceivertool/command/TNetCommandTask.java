/*
 * Base for command tasks that hold a status, an error code, an input data map and a result map,
 * while subclasses supply checkParamValid and executeTask. The state, attempt-count and parameter
 * checks each return false after setting FAILED or DISCARD and a matching error code. This lets a
 * caller drop the task before it runs. The task is reported only after its status leaves the
 * in-progress values, and it is then marked UPLOAD so that it is not reported twice.
 */
package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public abstract class TNetCommandTask {

    public final String tag = "TGPA";
    public int status;
    public long taskID;
    public String name;
    public String type;
    public HashMap<String, String> data;
    public HashMap<String, String> result;
    public int executeCount;
    public int errorCode;
    public String taskScene;

    public TNetCommandTask()
    {
        status = TaskStatus.TODO.getKey();
        taskID = 0;
        name = "";
        type = "";
        data = null;
        result = null;
        executeCount = 0;
        errorCode = ErrorCode.SUCCESS.getKey();
        taskScene = "";
    }

    /**
     * A server task: its message copied as data, and a result already naming the task.
     */
    protected TNetCommandTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene)
    {
        this();
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.taskScene = taskScene;
        // Copies the message into a new map so later changes to the caller's map do not reach
        // data; a null msg throws here.
        data = new HashMap<>(msg);
        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        // Each task gets its own event_id from CosSigUtil.getUUID, while event_type repeats the
        // task name.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
    }

    public boolean checkPramaResult()
    {
        boolean checkPass = false;
        if (!checkParamValid())
        {
            LogUtil.e(tag, String.format(Locale.ENGLISH,
                    "TaskId=%d Failed: checkParamValid false", taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode =  ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        else {
            checkPass = true;
        }
        return checkPass;
    }

    public void reportResult()
    {
        LogUtil.i(tag, "report status=" + status);
        if(status!= TaskStatus.UPLOAD.getKey() && status!= TaskStatus.REDO.getKey()
                && status!= TaskStatus.DOING.getKey() && status!= TaskStatus.TODO.getKey()) {
            ReportBase.report(type, result);
            // Switching to UPLOAD makes any later reportResult call skip the report.
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    public boolean checkState() {
        boolean checkPass = false;
        // A second entry while still DOING, or a task set to REDO, counts as a retry and becomes
        // REDO. Any other status fails the task and returns false.
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(tag, String.format(Locale.ENGLISH,
                    "TaskId=%d current status %d can not execute here,so this task is discarded!",
                    taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode =  ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return checkPass;
        }
        checkPass = true;
        return checkPass;
    }

    public boolean checkExecuteNum() {
        boolean checkPass = false;
        // The counter grows before the comparison, so it includes the current attempt: calls one
        // to three pass, and the fourth sets DISCARD and returns false.
        executeCount++;
        if (executeCount > 3) {
            LogUtil.e(tag, String.format(Locale.ENGLISH,
                    "TaskId=%d Discard: it has run 3 times", taskID));
            status = TaskStatus.DISCARD.getKey();
            errorCode =  ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
        } else {
            checkPass = true;
        }
        return checkPass;
    }


    public abstract boolean checkParamValid();

    public abstract void executeTask();

}
