// Stand-in for the billing SDK (Midas): copies each public field to the same-named field.
package com.tencent.midas.comm;

import java.lang.reflect.Field;

public class APBeanUtil {
    public static void copyProperties(Object from, Object to) throws IllegalAccessException {
        for (Field source : from.getClass().getFields()) {
            try {
                Field target = to.getClass().getField(source.getName());
                if (target.getType().isAssignableFrom(source.getType())) {
                    target.set(to, source.get(from));
                }
            } catch (NoSuchFieldException e) {
                // a field the target lacks is left out
            }
        }
    }
}
