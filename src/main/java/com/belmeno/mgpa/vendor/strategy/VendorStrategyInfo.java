/*
 * Result of parsing a vendor strategy: lists of supported functions and scene ids that start null
 * and are created on the first add, plus version and support flags, with a toString summary.
 */
package com.belmeno.mgpa.vendor.strategy;

import com.belmeno.mgpa.vendor.VendorStrategy;

import java.util.ArrayList;

public class VendorStrategyInfo {
    public String version;
    public boolean supportFound;
    public boolean isSupport = true;
    public ArrayList<Integer> sceneIds = null;
    public ArrayList<VendorStrategy> funcs = null;

    public void addScene(int sceneId) {
        if (this.sceneIds == null) {
            this.sceneIds = new ArrayList<Integer>();
        }
        this.sceneIds.add(sceneId);
    }

    public void addFunc(VendorStrategy func) {
        if (this.funcs == null) {
            this.funcs = new ArrayList<VendorStrategy>();
        }
        this.funcs.add(func);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        String supportKey = "IsSupport";
        // For isSupport true, funcs null and scenes 3 and 5 this builds "IsSupport: 1,
        // SupportFunc: , SupportScene: [3, 5]"; version and supportFound are left out.
        buffer.append(supportKey).append(": ")
                .append(isSupport ? "1" : "0").append(", ");

        supportKey = "SupportFunc";
        buffer.append(supportKey).append(": ")
                .append(this.funcs == null ? "" : this.funcs.toString()).append(", ");

        supportKey = "SupportScene";
        buffer.append(supportKey).append(": ")
                .append(this.sceneIds == null ? "" : this.sceneIds.toString());
        return buffer.toString();
    }
}
