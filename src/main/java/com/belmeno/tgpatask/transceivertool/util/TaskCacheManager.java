/*
 * Stores tasks as JSON strings in a private SharedPreferences file keyed by task id, so adding the
 * same id again overwrites the entry. init must run after TransceiverManager has its app context;
 * until then each method does nothing or returns an empty list. All methods are synchronized on
 * the singleton.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/** Server tasks not yet run, kept in the app's preferences across restarts. */
public class TaskCacheManager {
    private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    private SharedPreferences prefs;

    public static TaskCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (prefs == null && context != null) {
            prefs = context.getSharedPreferences("tgpa_task_cache", Context.MODE_PRIVATE);
        }
    }

    public synchronized ArrayList<TaskConfigSub> getAllTask() {
        ArrayList<TaskConfigSub> tasks = new ArrayList<>();
        if (prefs == null) {
            return tasks;
        }
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                // valueOf turns any stored value into text, so a non-JSON value fails in the
                // JSONObject constructor and is handled like bad JSON.
                tasks.add(TaskConfigSub.parseJson(new JSONObject(String.valueOf(entry.getValue()))));
            } catch (Exception e) {
                LogUtil.e("TGPA", "drop bad cached task " + entry.getKey() + ":" + e);
                // A value that does not parse is removed, so it is not tried again on each call.
                delTask(entry.getKey());
            }
        }
        return tasks;
    }

    public synchronized void addTaskCache(String id, TaskConfigSub task) {
        if (prefs == null) {
            return;
        }
        try {
            // apply writes to disk asynchronously, while the in-memory preferences change at once;
            // a null task or a failing toJson is logged, not thrown.
            prefs.edit().putString(id, task.toJson().toString()).apply();
        } catch (Exception e) {
            LogUtil.e("TGPA", "cache task " + id + " failed:" + e);
        }
    }

    public synchronized void delTask(String id) {
        if (prefs != null) {
            prefs.edit().remove(id).apply();
        }
    }
}
