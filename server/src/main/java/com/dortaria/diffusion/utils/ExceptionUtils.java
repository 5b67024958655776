package com.dortaria.diffusion.utils;

/**
 * Helpers for exception cause chains.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @param t the exception, may be null
     * @param type the type to look for
     * @return true if {@code t} or one of its causes is an instance of {@code type}
     */
    public static boolean causeIs(Throwable t, Class<? extends Throwable> type) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (type.isInstance(c)) {
                return true;
            }
            if (c.getCause() == c) {
                break;
            }
        }
        return false;
    }
}
