// Stand-in for the TGPA vendor SDK v2's binder callback (see TGPAManager).
package com.belmeno.mgpa.vendorsdk.v2_0;

import android.os.Binder;

public interface ICallBack {
    void systemCallBack(String type, String value);

    abstract class Stub extends Binder implements ICallBack {
    }
}
