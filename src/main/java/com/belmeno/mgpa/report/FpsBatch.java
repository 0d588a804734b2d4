/*
 * Accumulates FPS records column by column. Each add refreshes time, FPS and match fields in the
 * shared GameState.fieldValues map. It then appends every value in that map to a "|"-separated
 * string under the same key in values. The nth segment of each string belongs to the nth add call.
 * The caller checks getCount against BUFFER_SIZE and takes values once the batch is full.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.engine.Constants;
import com.belmeno.mgpa.gamedata.keys.CommandType;
import com.belmeno.mgpa.gamedata.keys.FieldKey;
import com.belmeno.mgpa.gamedata.state.GameState;

import java.util.HashMap;
import java.util.Map;

class FpsBatch {

  private static final String TAG = Constants.TAG;

  /**
   * 缓冲多少个数据才上报
   */
  public static final int BUFFER_SIZE = 12;

  /**
   * 已追加的数据条数
   */
  public int count = 0;

  /**
   * key为某个字段的key，value为该字段多次取值的集合，多个取值通过"|"分隔<br>
   * eg: 已保存 cpu_level-1|1，再追加 x 后变为 cpu_level-1|1|x
   */
  public HashMap<String, String> values;

  public FpsBatch(int reserved) {
    values = new HashMap<>();
  }

  public int getCount() {
    return count;
  }

  //追加一条fps数据，并把当前游戏状态字段一并编码进values
  public void add(String fpsArrS, String fpsAvg) {
    // Incremented before the loop, so count - 1 below is the number of records added earlier.
    count++;
    //更新这些动态的值
    GameState.fieldValues.put(FieldKey.TIME_RELATIVE.getKey(), DataRecorder.getRelativeTime());
    GameState.fieldValues.put(CommandType.FPS.getKey(), fpsArrS);
    GameState.fieldValues.put(FieldKey.FPS_AVG.getKey(), fpsAvg);
    //更新比赛标记
    GameState.fieldValues.put(FieldKey.MATCH_MARK.getKey(), String.valueOf(GameState.getMatchMark()));
    //更新sdk支持场景id值
    GameState.fieldValues.put(FieldKey.SDK_SCENEID_SUPPORT.getKey(),
      String.valueOf(GameState.isSceneIdSupported(GameState.getSceneId())));

    String matchState = GameState.getMatchState();
    String tempLevel = GameState.getTempLevel();
    String dynamicSetting = GameState.getDynamicSetting();

    // The three nullable fields are written only when present, so a null leaves whatever value the
    // map already holds for that key in this record.
    if (matchState != null) {
      GameState.fieldValues.put(FieldKey.MATCH_STATE.getKey(), matchState);
    }

    if (tempLevel != null) {
      GameState.fieldValues.put(FieldKey.TEMP_LEVEL.getKey(), tempLevel);
    }

    if (dynamicSetting != null) {
      GameState.fieldValues.put(FieldKey.DYNAMIC_SETTING.getKey(), dynamicSetting);
    }

    for (Map.Entry<String, String> entry : GameState.fieldValues.entrySet()) {
      String fieldKey = entry.getKey();
      String fieldValue = entry.getValue();
      StringBuilder sb = new StringBuilder();
      //查询原来的数据
      String previous = values.get(fieldKey);
      //如果此前不存在键,需要先为之前的每条数据插入一个"|"占位
      if (previous == null) {
        // For a key first seen on the third add, this writes "||" and then the value, giving "||v"
        // so the value lands in the third slot.
        for (int i = 0; i < count - 1; i++) {
          sb.append("|");
        }
        //插入新值到最后
        sb.append(fieldValue);
        //更新
        values.put(fieldKey, sb.toString());
      }
      //如果存在,则直接拼接成为 V1|V2|... 新来的value是拼在最后
      else {
        sb.append(previous).append("|").append(fieldValue);
        values.put(fieldKey, sb.toString());
      }
      // Runs once per key on every add, after that key's string in values has been extended.
      GameState.onFieldUpdated(fieldKey);
    }
  }
}
