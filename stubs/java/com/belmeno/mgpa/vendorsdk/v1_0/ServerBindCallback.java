// Stand-in for the TGPA vendor SDK v1's bind callback (see TGPAManager).
package com.belmeno.mgpa.vendorsdk.v1_0;

public interface ServerBindCallback {
    void bindCallBack();
}
