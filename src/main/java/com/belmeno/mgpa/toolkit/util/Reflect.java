package com.belmeno.mgpa.toolkit.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Small reflection helper for classes that are only known by name at run time:
 * {@code Reflect.onClass("a.B").call("getInstance").get()} or {@code Reflect.on(obj).call("m", args)}.
 * Failures are thrown as unchecked {@link ReflectException}.
 */
public class Reflect {

    public static class ReflectException extends RuntimeException {
        public ReflectException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The wrapped object, or the class itself after onClass. */
    private final Object object;

    private final Class<?> type;

    private final boolean isClass;

    private Reflect(Object object, Class<?> type, boolean isClass) {
        this.object = object;
        this.type = type;
        this.isClass = isClass;
    }

    public static Reflect onClass(String name) {
        try {
            return onClass(Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new ReflectException("class not found: " + name, e);
        }
    }

    public static Reflect onClass(Class<?> clazz) {
        return new Reflect(clazz, clazz, true);
    }

    public static Reflect on(Object object) {
        return new Reflect(object, object == null ? Object.class : object.getClass(), false);
    }

    /**
     * Calls the method of that name whose parameters take the arguments (boxed values fit their
     * primitive parameters, null fits any object parameter), on the class for a static method.
     * Returns the method's result wrapped, or this for a void method.
     */
    public Reflect call(String name, Object... args) {
        Object[] arguments = args == null ? new Object[] {null} : args;
        Method method = findMethod(name, arguments);
        try {
            Object result = method.invoke(isClass ? null : object, arguments);
            return method.getReturnType() == void.class ? this : on(result);
        } catch (InvocationTargetException e) {
            throw new ReflectException(name + " threw " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new ReflectException("cannot call " + name, e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    /**
     * Presents the wrapped object as the interface proxyType: each call is forwarded to the
     * wrapped object's method of the same name, so the object need not implement the interface.
     */
    @SuppressWarnings("unchecked")
    public <P> P as(Class<P> proxyType) {
        final Object target = object;
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    if ("equals".equals(method.getName())) {
                        return proxy == args[0];
                    }
                    return method.invoke(target, args);
                }
                Object[] arguments = args == null ? new Object[0] : args;
                Reflect wrapped = on(target);
                Method m = wrapped.findMethod(method.getName(), arguments);
                try {
                    Object result = m.invoke(target, arguments);
                    return method.getReturnType() == void.class ? null : result;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
        return (P) Proxy.newProxyInstance(proxyType.getClassLoader(), new Class<?>[] {proxyType}, handler);
    }

    private Method findMethod(String name, Object[] args) {
        List<Method> candidates = new ArrayList<>();
        for (Method m : type.getMethods()) {
            candidates.add(m);
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                candidates.add(m);
            }
        }
        for (Method m : candidates) {
            if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                try {
                    m.setAccessible(true);
                } catch (RuntimeException ignore) {
                    // a public method of a public type is callable anyway
                }
                return m;
            }
        }
        throw new ReflectException("no method " + name + " with " + args.length + " fitting arguments on " + type.getName(), null);
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }
}
