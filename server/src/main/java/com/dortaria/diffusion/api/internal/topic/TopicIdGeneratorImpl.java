package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.data.TopicIdGenerator;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Gives each topic of this server a different identifier, counting up from 1.
 */
@ThreadSafe
public final class TopicIdGeneratorImpl implements TopicIdGenerator {

    private final AtomicInteger lastTopicId = new AtomicInteger();

    @Override
    public int nextTopicId() {
        return lastTopicId.incrementAndGet();
    }
}
