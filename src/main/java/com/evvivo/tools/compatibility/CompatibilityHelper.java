package com.evvivo.tools.compatibility;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Calls methods that not every Android version offers.
 */
public final class CompatibilityHelper {

    private CompatibilityHelper() {
    }

    /**
     * Invokes the public method of the given name and number of arguments where the object has it.
     *
     * @return true if the method was found and invoked
     */
    public static boolean invokeIfAvailable(final Object target, final String methodName, final Object... args) {
        for (final Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                try {
                    method.invoke(target, args);
                    return true;
                } catch (final Exception e) {
                    Log.w("CompatibilityHelper", methodName + " could not be invoked: " + e.getMessage());
                }
            }
        }
        return false;
    }
}
