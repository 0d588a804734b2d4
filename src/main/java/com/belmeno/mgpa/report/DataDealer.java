/*
 * Turns raw commands and FPS samples into GameState updates and batched records. A scene command
 * first lets BaseDealer compare against the stored scene and only then stores the new one. CPU and
 * GPU level commands are each preceded by a fresh command id. FPS arrays accumulate in an FpsBatch
 * that is handed to DataRecorder once it holds twelve entries, and a new batch then starts.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.engine.Constants;
import com.belmeno.mgpa.gamedata.keys.CommandType;
import com.belmeno.mgpa.gamedata.state.GameState;
import com.belmeno.mgpa.toolkit.util.ArrayUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.Locale;

/**
 * 负责实际的数据命令处理
 */
public class DataDealer extends BaseDealer {

  private static final String TAG = Constants.TAG;

  private FpsBatch dataBuffer = null;

  @Override
  public void dealCommand(int cmd, String value) {
    CommandType type = CommandType.fromValue(cmd);
    switch (type) {
      case SCENE:
        // Must run before setScene so that updateScene still compares against the previous scene
        // and can record the change.
        updateScene(value);
        //更新游戏状态信息中的scene
        GameState.setScene(value);
        //更新游戏状态信息命令列表
        GameState.updateCommand(cmd, value);
        break;

      case CPU_LEVEL:
      case GPU_LEVEL:

        // The id entry is written before the level value, so each level change is tagged with a
        // new id from CommandIdGenerator.
        GameState.updateCommand(CommandType.COMMOND_ID.getValue(), String.valueOf(CommandIdGenerator.next()));
        GameState.updateCommand(cmd, value);
        break;

      default:
        //更新游戏状态信息命令列表
        GameState.updateCommand(cmd, value);
    }
  }

  @Override
  public void dealData(int key, float[] values) {
    try {
      //现在只处理fps数据，并且会对数据进行缓冲
      if (key == CommandType.FPS.getValue()) {
        //创建空对象
        if (null == dataBuffer) {
          dataBuffer = new FpsBatch(0);
        }
        {
          // A full buffer is flushed below, so this check always passes.
          if (dataBuffer.getCount() < FpsBatch.BUFFER_SIZE) {
            String fpsArrS = ArrayUtil.floatArrayToString(values, "_");
            // Locale.ENGLISH keeps a dot as the decimal separator; samples {30, 60} give "45.00".
            String fpsAvg = String.format(Locale.ENGLISH, "%.2f", average(values));
            //追加数据
            dataBuffer.add(fpsArrS, fpsAvg);
          }
        }

        //数据满了就交给后续的上报模块处理，并重新创建dataBuffer
        if (dataBuffer.getCount() >= FpsBatch.BUFFER_SIZE) {
          DataRecorder.recordFpsBatch(dataBuffer.values);
          //创建空对象
          dataBuffer = new FpsBatch(0);
        }
      }
    } catch (Exception e) {
      // The exception is logged and swallowed; dataBuffer is kept, so later samples keep filling
      // the same batch.
      e.printStackTrace();
      LogUtil.d(TAG, "DataDealer:dealData: exception2.");
    }
  }
}
