package com.velnenor.emailcommon.utility;

import android.content.Context;

import com.velnenor.mail.log.Elog;

import java.lang.reflect.Method;

/**
 * Looks up and calls methods that only some platform builds have.
 */
public class ReflectionsHelper {

    /** True if the class loader of the app can load the named class. */
    public static boolean isClassAvailable(Context context, String className) {
        try {
            Class.forName(className, false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** True if the object's class has a public method of this name and parameter types. */
    public static boolean hasMethod(Object object, String methodName, Class<?>[] parameterTypes) {
        return object != null && findMethod(object, methodName, parameterTypes) != null;
    }

    /**
     * Calls the public method of this name and parameter types on the object. Returns its result,
     * or null if the object lacks the method or the call throws.
     */
    public static Object invokeMethod(Object object, String methodName, Class<?>[] parameterTypes,
            Object[] args) {
        if (object == null) {
            return null;
        }
        final Method method = findMethod(object, methodName, parameterTypes);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(object, args);
        } catch (Exception e) {
            Elog.infoFormatted(ReflectionsHelper.class, "Calling %s failed: %s", methodName, e);
            return null;
        }
    }

    private static Method findMethod(Object object, String methodName, Class<?>[] parameterTypes) {
        try {
            return object.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Elog.infoFormatted(ReflectionsHelper.class, "Method %s not found in %s", methodName,
                    object.getClass().getName());
            return null;
        }
    }
}
