package com.belmeno.mgpa.toolkit.util;

import java.lang.reflect.Method;

public class RefInvokeUtil {

    /** Calls a static method without arguments by name; any failure gives null. */
    public static Object invokeStaticMethod(String className, String methodName) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Throwable e) {
            LogUtil.w(LogUtil.TAG, "invokeStaticMethod " + className + "." + methodName + ": " + e);
            return null;
        }
    }
}
