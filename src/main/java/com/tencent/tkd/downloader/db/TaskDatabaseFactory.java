package com.tencent.tkd.downloader.db;

import android.content.Context;

import com.tencent.tkd.downloader.core.TaskDbCallback;
import com.tencent.tkd.downloader.core.TaskInfoConverter;

public final class TaskDatabaseFactory {
    private TaskDatabaseFactory() {
    }

    /**
     * The SQLite store keeps tasks, not their snapshots, so it has no use for the converter.
     */
    public static TaskDatabase create(Context context, TaskInfoConverter converter, TaskDbCallback callback) {
        return new TaskDatabase(context, callback);
    }
}
