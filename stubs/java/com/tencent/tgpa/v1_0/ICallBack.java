// Stand-in for the TGPA v1 callback interface, a binder callback of the separately shipped TGPA
// vendor SDK (see com.belmeno.mgpa.vendorsdk.v1_0.TGPAManager).
package com.tencent.tgpa.v1_0;

import android.os.Binder;

public interface ICallBack {
    void systemCallBack(String type, String value);

    abstract class Stub extends Binder implements ICallBack {
    }
}
