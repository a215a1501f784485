/*
 * Calls Throwable.addSuppressed through reflection and does nothing when that method is missing or
 * the call fails.
 */
package com.midefen.apps.ave;

public final class ThrowableHelper {
    public static void addSuppressed(Throwable e, Throwable e1) {
        try {
            Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(e, e1);
        } catch (Exception ignore) {

        }
    }
}
