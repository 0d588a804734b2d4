/*
 * Shared helpers for command and data handlers: scene-change bookkeeping against GameState and an
 * arithmetic mean over float samples.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.engine.Constants;
import com.belmeno.mgpa.gamedata.state.GameState;

/**
 * 数据处理子类的基类
 */
public class BaseDealer {

  private static final String TAG = Constants.TAG;

  public void dealCommand(int cmd, String data) {
    throw null;
  }

  public void dealData(int cmd, float[] data) {
    throw null;
  }

  /**
   * 更新场景，如果场景切换了，会插入一条场景转换记录
   *
   * @param newScene 新的场景
   */
  protected void updateScene(String newScene) {
    // Reads GameState.currentScene but never writes it, so the caller must store the new scene
    // afterwards, as DataDealer does right after calling this.
    long nowTimeStamp = System.currentTimeMillis();
    //初始化场景
    if (GameState.currentScene.compareTo("-1") == 0) {
      GameState.setBaseTime(nowTimeStamp);
    }
    //如果场景变了，插入一条场景转换的数据
    else if (GameState.currentScene.compareTo(newScene) != 0) {
      {
        //插入一条场景转换的数据
        DataRecorder.recordSceneChange(newScene, GameState.currentScene);
        //切换场景后,时间基值也被更新
        GameState.setBaseTime(nowTimeStamp);
      }
    }
  }

  protected float average(float[] data) {
    float ret = 0;
    for (float d : data) {
      ret += d;
    }
    // An empty array gives 0f/0, which in float arithmetic is NaN rather than an exception; for
    // {30, 60} the result is 45.
    return ret / data.length;
  }
}
