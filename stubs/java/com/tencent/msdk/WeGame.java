// Stand-in for the sign-in SDK (MSDK): its platform ids.
package com.tencent.msdk;

public class WeGame {
    public static final int WXPLATID = 1;
    public static final int QQPLATID = 2;
}
