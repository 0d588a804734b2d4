// Stand-in for the sign-in SDK (MSDK): a login record, empty while nobody is signed in.
package com.tencent.msdk.api;

import java.util.Vector;

public class LoginRet {
    public int flag = -1;
    public int platform;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public Vector<TokenRet> token = new Vector<TokenRet>();
}
