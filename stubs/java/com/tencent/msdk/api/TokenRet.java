// Stand-in for the sign-in SDK (MSDK): one token of a login record.
package com.tencent.msdk.api;

public class TokenRet {
    public int type;
    public String value = "";

    public TokenRet() {
    }

    public TokenRet(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
