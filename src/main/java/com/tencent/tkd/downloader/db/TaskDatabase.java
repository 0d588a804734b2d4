/*
 * Builds its map from the tasks table when constructed, passing each loaded row through the
 * callback, then answers lookups from memory; createTask, updateTask and deleteTask write the
 * table and change the map together, under the object's monitor. Statuses and enums are stored as
 * ordinals, so the table and the enum orders must stay in step.
 */
package com.tencent.tkd.downloader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.webkit.URLUtil;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.core.DownloadTask;
import com.tencent.tkd.downloader.core.TaskDbCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The task store: one SQLite row per url, and the live task of each row, which its runner changes
 * and which every lookup returns. Files go to the app's "download" folder, each under a name of its
 * own: a name that a stored task has already gets "(1)", "(2)"... before its extension. Thread-safe.
 */
public final class TaskDatabase extends SQLiteOpenHelper {
    /**
     * Keyed by url; rows load in id order and later ids are larger, so getAllTasks lists tasks
     * oldest first.
     */
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    private final File folder;

    TaskDatabase(Context context, TaskDbCallback callback) {
        super(context, "tkd_downloader.db", null, 1);
        folder = new File(context.getFilesDir(), "download");
        // getReadableDatabase runs onCreate on first use, so on a fresh install this query finds
        // an empty table instead of failing.
        Cursor c = getReadableDatabase().rawQuery("SELECT id, url, path, status, pause_reason, detect, downloaded,"
                + " total, err_code, err_msg FROM tasks ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                DownloadTask task = new DownloadTask(c.getInt(0), c.getString(1), c.getString(2),
                        DownloadStatus.intToStatus(c.getInt(3)));
                task.pauseReason = PauseReason.intToPauseReason(c.getInt(4));
                task.detectResult = DetectResult.intToDetectResult(c.getInt(5));
                task.downloadedBytes = c.getLong(6);
                task.totalBytes = c.getLong(7);
                // A null err_code means no error, so err_msg is read only when a code is stored.
                task.error = c.isNull(8) ? null : new DownloadErrorDetail(c.getInt(8), c.getString(9));
                // The callback may turn a running status into PAUSE; this change stays in memory
                // until updateTask writes the row.
                callback.onTaskLoaded(task);
                // url is UNIQUE in the table, so a put here never replaces an earlier task.
                tasks.put(task.url, task);
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The total default of -1 matches DownloadTask's default for an unknown length.
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE,"
                + " path TEXT NOT NULL, status INTEGER NOT NULL, pause_reason INTEGER NOT NULL DEFAULT 0,"
                + " detect INTEGER NOT NULL DEFAULT 0, downloaded INTEGER NOT NULL DEFAULT 0,"
                + " total INTEGER NOT NULL DEFAULT -1, err_code INTEGER, err_msg TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the live task, so the caller sees the runner's later changes.
     */
    public synchronized DownloadTask findTask(String url) {
        return tasks.get(url);
    }

    /**
     * A new list of the same task objects: the list may be changed freely, the tasks are shared.
     */
    public synchronized List<DownloadTask> getAllTasks() {
        return new ArrayList<>(tasks.values());
    }

    public synchronized DownloadTask createTask(DownloadInfo info) {
        String name = URLUtil.guessFileName(info.url, null, null);
        // Example: "a.apk" with a stored task already at that path becomes "a(1).apk", and if that
        // is stored too, "a(2).apk".
        int dot = name.lastIndexOf('.');
        String path = new File(folder, name).getPath();
        // Only paths held by stored tasks count as taken; files already on disk are not checked.
        for (int n = 1; isTaken(path); n++) {
            path = new File(folder, name.substring(0, dot) + "(" + n + ")" + name.substring(dot)).getPath();
        }
        SQLiteStatement insert = getWritableDatabase().compileStatement(
                "INSERT INTO tasks (url, path, status) VALUES (?, ?, ?)");
        try {
            insert.bindString(1, info.url);
            insert.bindString(2, path);
            insert.bindLong(3, DownloadStatus.CREATE.ordinal());
            // With id as INTEGER PRIMARY KEY, the row id from executeInsert is the task id.
            DownloadTask task = new DownloadTask((int) insert.executeInsert(), info.url, path, DownloadStatus.CREATE);
            tasks.put(task.url, task);
            return task;
        } finally {
            insert.close();
        }
    }

    /**
     * A linear scan of every task; it is called only from createTask, which holds the lock.
     */
    private boolean isTaken(String path) {
        return tasks.values().stream().anyMatch(task -> task.filePath.equals(path));
    }

    /**
     * Writes every mutable field at once, so the row matches the task as it is at this moment.
     */
    public synchronized void updateTask(DownloadTask task) {
        DownloadErrorDetail error = task.error;
        getWritableDatabase().execSQL("UPDATE tasks SET status = ?, pause_reason = ?, detect = ?, downloaded = ?,"
                + " total = ?, err_code = ?, err_msg = ? WHERE id = ?", new Object[] {
                task.status.ordinal(), task.pauseReason.ordinal(), task.detectResult.ordinal(), task.downloadedBytes,
                task.totalBytes, error == null ? null : error.errCode, error == null ? null : error.errMsg, task.id});
    }

    /**
     * Removes the row and the map entry only; the task's files on disk are left alone.
     */
    public synchronized void deleteTask(DownloadTask task) {
        getWritableDatabase().execSQL("DELETE FROM tasks WHERE id = ?", new Object[] {task.id});
        tasks.remove(task.url);
    }
}
