package com.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches fields and methods that the platform keeps hidden, looking in the object's class first
 * and then in its superclasses.
 */
public final class ReflectionHelper {

    public static Field getField(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object getFieldValue(Object target, String name) throws NoSuchFieldException, IllegalAccessException {
        return getField(target, name).get(target);
    }

    /**
     * Calls the first method with the given name that takes as many parameters as args holds.
     */
    public static Object invokeMethod(Object target, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
