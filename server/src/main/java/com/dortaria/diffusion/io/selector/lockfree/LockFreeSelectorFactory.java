package com.dortaria.diffusion.io.selector.lockfree;

import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.repackaged.jctools.queues.MpscUnboundedArrayQueue;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.jcip.annotations.Immutable;

/**
 * Makes selectors whose task queues are lock-free queues that many threads offer to and the
 * selector's thread alone polls.
 */
@Immutable
public final class LockFreeSelectorFactory implements UnifiedSelectorFactory {

    /**
     * The size of each chunk of a server selector's task queue.
     */
    public static final int SERVER_TASK_QUEUE_SIZE = 1024;

    private final int theTaskQueueSize;

    /**
     * Constructor.
     *
     * @param taskQueueSize the size of each chunk of the task queues
     */
    public LockFreeSelectorFactory(int taskQueueSize) {
        theTaskQueueSize = taskQueueSize;
    }

    @Override
    public UnifiedSelector createUnifiedSelector(String name) {
        try {
            return new UnifiedSelector(name, new MpscUnboundedArrayQueue<>(theTaskQueueSize));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
