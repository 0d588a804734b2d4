package com.belmeno.tgpatask.transceivertool.util;

import java.io.File;
import java.util.UUID;

public class CosSigUtil {
    /** 32 lowercase hex digits: usable as an event id and as a DNS label. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The file's MD5 as hex, or null when it cannot be read. */
    public static String getFileMD5(String filePath) {
        return filePath == null ? null : FileUtil.calcMD5(new File(filePath));
    }
}
