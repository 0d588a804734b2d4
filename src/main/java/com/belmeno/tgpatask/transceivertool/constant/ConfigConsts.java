package com.belmeno.tgpatask.transceivertool.constant;

public class ConfigConsts {
    /** QoS record file, relative to the app's external files dir, beside TGPA/.tgpacloud. */
    public static final String QOSLOCALFILE = "TGPA/.tgpaqos";
}
