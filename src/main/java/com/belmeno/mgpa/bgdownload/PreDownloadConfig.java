package com.belmeno.mgpa.bgdownload;

/**
 * 预下载的配置: who sets it (its role) and the folder the files go to.
 */
@Keep
public class PreDownloadConfig {
    private final CtrlRole ctrlRole;
    private final String downloadPath;

    public PreDownloadConfig(CtrlRole ctrlRole, String downloadPath) {
        this.ctrlRole = ctrlRole == null ? CtrlRole.NONE : ctrlRole;
        this.downloadPath = downloadPath;
    }

    /**
     * The lowest role and no path, so any caller's first config may replace it.
     */
    public static PreDownloadConfig createDefault() {
        return new PreDownloadConfig(CtrlRole.NONE, "");
    }

    public static PreDownloadConfig copy(PreDownloadConfig config) {
        return new PreDownloadConfig(config.ctrlRole, config.downloadPath);
    }

    public CtrlRole getCtrlRole() {
        return ctrlRole;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    @Override
    public String toString() {
        return "PreDownloadConfig{ctrlRole=" + ctrlRole + ", downloadPath=" + downloadPath + "}";
    }
}
