package com.dortaria.diffusion.util.concurrent.threads;

import java.util.Arrays;

/**
 * A thread that holds the values of {@link FastThreadLocal}s in an array, for fast access.
 */
public class FastThreadLocalThread extends Thread {

    private Object[] theValues = new Object[8];

    /**
     * Constructor.
     *
     * @param runnable the task
     * @param name the thread name
     */
    public FastThreadLocalThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    /**
     * @param index the index of a thread local
     * @return its value, or null if unset
     */
    final Object getValue(int index) {
        return index < theValues.length ? theValues[index] : null;
    }

    /**
     * @param index the index of a thread local
     * @param value its value, null to unset
     */
    final void setValue(int index, Object value) {
        if (index >= theValues.length) {
            theValues = Arrays.copyOf(theValues, Math.max(index + 1, theValues.length * 2));
        }
        theValues[index] = value;
    }
}
