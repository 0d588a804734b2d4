package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/** A localTaskApi command: checks its param, queues its work and answers through the callback. */
public interface ILocalTask {
    int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback callback);

    int checkParam(HashMap<String, String> param);
}
