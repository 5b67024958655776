/*
 * Reads the JVM's single Unsafe instance once, by reflection on its private static field, and
 * publishes it as a constant; any reflective failure fails class initialisation.
 */
package com.dortaria.diffusion.utils.unsafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe}.
 */
public final class UnsafeAccess {

    /**
     * The {@link Unsafe} instance.
     */
    public static final Unsafe UNSAFE;

    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            // The field is static, so get takes null as its receiver.
            UNSAFE = (Unsafe) field.get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeAccess() {
    }
}
