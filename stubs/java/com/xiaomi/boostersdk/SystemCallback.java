// Stand-in for the Xiaomi GameBooster SDK's system callback (see GameBoosterManager).
package com.xiaomi.boostersdk;

public interface SystemCallback {
    void systemCallback(String type, String value);
}
