/*
 * Zips one file that lies under the app's external files dir, uploads the archive, and reports its
 * size and MD5. appFile resolves the requested name and is called in checkParamValid and again in
 * executeTask. A missing source, a failed zip, and the upload's own error code each give a
 * distinct failure code.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Server task "log": zips one file of the app's external files dir and uploads it through
 * ReportBase.upload2Tdm. msg {filename (relative to that dir), uploadMethod, host, sig, dstName}.
 */
public class TransferFileTask extends TNetCommandTask {

    public TransferFileTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super(name, taskID, type, msg, taskScene);
    }

    /** The file's path when it lies inside the app's external files dir, else null. */
    private String appFile() {
        try {
            // Both paths are made canonical, resolving '..' and symbolic links, before they are
            // compared.
            File root = new File(FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext())).getCanonicalFile();
            File file = new File(root, data.get("filename")).getCanonicalFile();
            // The separator suffix admits only paths strictly below root. Root itself, a sibling
            // such as files2, and "../x" all give null.
            return file.getPath().startsWith(root.getPath() + File.separator) ? file.getPath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean checkParamValid() {
        return TransceiverManager.getInstance().getAppContext() != null && data.get("filename") != null
                && data.get("uploadMethod") != null && appFile() != null;
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        String filePath = appFile();
        String dir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + "/ENQSDK/upload";
        String zipPath = String.format(Locale.ENGLISH, "%s/transfer_%d.zip", dir, taskID);
        // A source that does not exist at this point is reported as ERROR_SYSTEM_NO_FILE, before
        // any directory or zip is made.
        if (!FileUtil.checkFileExsits(filePath)) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } else if (!FileUtil.createDirs(dir) || !FileUtil.compress(filePath, zipPath)) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
        } else {
            // The default upload name is the zip's own name; for example, task 42 gives
            // transfer_42.zip.
            String dstName = data.get("dstName") != null ? data.get("dstName") : new File(zipPath).getName();
            // Size and MD5 describe the zip, not the source file, and are taken before the zip is
            // deleted.
            result.put("file_size", String.valueOf(FileUtil.getFileSize(zipPath)));
            result.put("file_md5", CosSigUtil.getFileMD5(zipPath));
            errorCode = ReportBase.getInstance().upload2Tdm(zipPath, dstName, data.get("host"), data.get("sig"), data.get("uploadMethod"));
            FileUtil.deleteFile(zipPath);
            status = errorCode == ErrorCode.SUCCESS.getKey() ? TaskStatus.DONE.getKey() : TaskStatus.FAILED.getKey();
        }
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
    }
}
