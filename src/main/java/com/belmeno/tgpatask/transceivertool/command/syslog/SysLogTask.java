/*
 * Writes the SDK's recent log lines to a temporary file under the app's external files dir,
 * uploads the file, then deletes it. The task fails with an IO code when the file could not be
 * written; otherwise it takes whatever code the upload returns.
 */
package com.belmeno.tgpatask.transceivertool.command.syslog;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Server task "syslog": uploads the SDK's latest log lines through ReportBase.upload2Tdm.
 * msg {uploadMethod "tdm-binary" or "cos-put", host, sig, dstName}.
 */
public class SysLogTask extends TNetCommandTask {

    public SysLogTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super(name, taskID, type, msg, taskScene);
    }

    @Override
    public boolean checkParamValid() {
        return TransceiverManager.getInstance().getAppContext() != null && data.get("uploadMethod") != null;
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        String dir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + "/ENQSDK/upload";
        // Naming the file by task ID gives each task its own file; for example, task 42 writes
        // syslog_42.log.
        String logPath = String.format(Locale.ENGLISH, "%s/syslog_%d.log", dir, taskID);
        ArrayList<String> lines = LogUtil.getRecentLines();
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        // When the directory cannot be created nothing is written, and the existence check below
        // then reports ERROR_SYSTEM_IO.
        if (FileUtil.createDirs(dir)) {
            FileUtil.saveFile(logPath, text.toString());
        }
        if (!FileUtil.checkFileExsits(logPath)) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } else {
            // Without dstName, the upload name combines the manager's openid with the task ID.
            String dstName = data.get("dstName") != null ? data.get("dstName")
                    : String.format(Locale.ENGLISH, "syslog_%s_%d.log", TransceiverManager.getInstance().openid, taskID);
            // Line count and size are read before the upload because the file is deleted right
            // after it.
            result.put("line_num", String.valueOf(lines.size()));
            result.put("file_size", String.valueOf(FileUtil.getFileSize(logPath)));
            errorCode = ReportBase.getInstance().upload2Tdm(logPath, dstName, data.get("host"), data.get("sig"), data.get("uploadMethod"));
            // The file is deleted whatever the upload returned, so a failed upload leaves no file
            // to retry from.
            FileUtil.deleteFile(logPath);
            status = errorCode == ErrorCode.SUCCESS.getKey() ? TaskStatus.DONE.getKey() : TaskStatus.FAILED.getKey();
        }
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
    }
}
