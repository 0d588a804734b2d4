package com.belmeno.mgpa.toolkit.util;

public class ArrayUtil {

    /** Joins the values with sep, e.g. {60, 59.5} and "_" give "60.0_59.5"; null gives "". */
    public static String floatArrayToString(float[] values, String sep) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(sep);
                }
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }
}
