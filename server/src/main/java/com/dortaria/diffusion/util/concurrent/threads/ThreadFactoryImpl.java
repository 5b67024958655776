package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates daemon threads named after their pool, numbered from 1, that log uncaught exceptions.
 */
@ThreadSafe
public final class ThreadFactoryImpl implements ThreadFactory {

    private static final Thread.UncaughtExceptionHandler HANDLER = new UncaughtExceptionLogger();

    private final String theName;
    private final BiFunction<Runnable, String, Thread> theConstructor;
    private final AtomicInteger theCount = new AtomicInteger();

    /**
     * Constructor for a factory of {@link FastThreadLocalThread}s.
     *
     * @param name the pool name
     */
    public ThreadFactoryImpl(String name) {
        this(name, FastThreadLocalThread::new);
    }

    /**
     * Constructor.
     *
     * @param name the pool name
     * @param constructor creates a thread from its task and name
     */
    public ThreadFactoryImpl(String name, BiFunction<Runnable, String, Thread> constructor) {
        theName = name;
        theConstructor = constructor;
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread thread = theConstructor.apply(r, theName + "-" + theCount.incrementAndGet());
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(HANDLER);
        return thread;
    }
}
