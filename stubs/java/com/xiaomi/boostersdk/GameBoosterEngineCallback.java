// Stand-in for the Xiaomi GameBooster SDK's thermal callback (see GameBoosterManager).
package com.xiaomi.boostersdk;

public interface GameBoosterEngineCallback {
    void onThermalControlChanged(int thermalLevel);
}
