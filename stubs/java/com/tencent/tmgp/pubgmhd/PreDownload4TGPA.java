// Stand-in for the game's pre-download loader (the game itself is not here). It "downloads" the
// files given by setTasks: each tick() writes the next half of the current file into the folder,
// resuming from what is already on disk, and calls the callback as it goes.
package com.tencent.tmgp.pubgmhd;

import android.app.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class PreDownload4TGPA {
    /** The loader's code for "nothing to download". */
    public static final int ERROR_NO_TASKS = 70254641;
    public static final int ERROR_IO = 5;
    private static final PreDownload4TGPA INSTANCE = new PreDownload4TGPA();

    /** The service the loader runs in, between onCreate and onDestroy. */
    public volatile Service service;
    private PreDownloadCallback callback;
    private File dir;
    private Map<String, byte[]> files = new LinkedHashMap<>();
    private Map<String, Integer> results = new LinkedHashMap<>();
    private boolean loading;
    private boolean initSent;

    public static PreDownload4TGPA getInstance() {
        return INSTANCE;
    }

    /** The job: the files (name and content) to write into dir. */
    public synchronized void setTasks(File dir, Map<String, byte[]> files) {
        this.dir = dir;
        this.files = new LinkedHashMap<>(files);
        loading = false;
    }

    public void onCreate(Service service) {
        this.service = service;
    }

    public void onDestroy() {
        stopLoad();
        service = null;
    }

    public synchronized void setCallback(PreDownloadCallback callback) {
        this.callback = callback;
    }

    public synchronized boolean startLoad() {
        loading = callback != null;
        initSent = false;
        results.clear();
        return loading;
    }

    public synchronized void stopLoad() {
        loading = false;
    }

    public synchronized void tick() {
        if (!loading) {
            return;
        }
        if (!initSent) {
            initSent = true;
            if (files.isEmpty()) {
                loading = false;
                callback.onDownloadError(ERROR_NO_TASKS);
                return;
            }
            String[] names = files.keySet().toArray(new String[0]);
            long[] sizes = new long[names.length];
            for (int i = 0; i < names.length; i++) {
                sizes[i] = files.get(names[i]).length;
            }
            callback.onDownloadInit(names, sizes, 0);
            return;
        }
        for (Map.Entry<String, byte[]> entry : files.entrySet()) {
            if (!results.containsKey(entry.getKey())) {
                writeNextPart(entry.getKey(), entry.getValue());
                return;
            }
        }
        loading = false;
        if (results.values().stream().allMatch(code -> code == 0)) {
            callback.onDownloadSuccess();
        } else {
            callback.onDownloadError(ERROR_IO);
        }
    }

    private void writeNextPart(String name, byte[] data) {
        File file = new File(dir, name);
        long have = Math.min(file.length(), data.length);
        int part = (int) Math.min(data.length - have, (data.length + 1) / 2);
        try {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file, have > 0)) {
                out.write(data, (int) have, part);
            }
        } catch (IOException e) {
            results.put(name, ERROR_IO);
            callback.onDownloadReturn(name, ERROR_IO);
            return;
        }
        callback.onDownloadProgress(name, have + part, data.length);
        if (have + part == data.length) {
            results.put(name, 0);
            callback.onDownloadReturn(name, 0);
        }
    }
}
