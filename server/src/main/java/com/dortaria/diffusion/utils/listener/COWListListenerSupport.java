package com.dortaria.diffusion.utils.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener support backed by a copy-on-write list: cheap to notify, costly to change. Each
 * notification sees the listeners as they were when it began.
 *
 * @param <L> the listener type
 */
@ThreadSafe
public final class COWListListenerSupport<L> implements ListenerSupport<L> {

    private static final Logger LOG = LoggerFactory.getLogger(COWListListenerSupport.class);

    private final List<L> theListeners = new CopyOnWriteArrayList<>();

    @Override
    public void add(L listener) {
        theListeners.add(listener);
    }

    @Override
    public void remove(L listener) {
        theListeners.remove(listener);
    }

    @Override
    public boolean isEmpty() {
        return theListeners.isEmpty();
    }

    @Override
    public void apply(Consumer<? super L> action) {
        for (L listener : theListeners) {
            try {
                action.accept(listener);
            }
            catch (RuntimeException e) {
                LOG.warn("Listener {} failed", listener, e);
            }
        }
    }
}
