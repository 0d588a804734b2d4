// Stand-in for the TGPA vendor SDK v2's bind callback (see TGPAManager).
package com.belmeno.mgpa.vendorsdk.v2_0;

public interface ServerBindCallback {
    void bindCallBack();
}
