/*
 * Creates session identifiers that pair a random server instance, fixed for the generator's
 * lifetime, with a sequence that increments atomically, so concurrent callers get distinct
 * sequence numbers.
 */
package com.dortaria.diffusion.clients.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * Generates session identifiers from a random server instance, chosen when
 * the server starts, and a sequence.
 */
@ThreadSafe
public final class SessionIdGeneratorImpl implements SessionIdGenerator {

    private final long serverInstance;
    /**
     * Starts at 0, so the first identifier has sequence 1.
     */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * Constructor.
     */
    public SessionIdGeneratorImpl() {
        final SecureRandom random = new SecureRandom();
        long instance;
        // Drawn again until it is nonzero, so the instance is never 0.
        do {
            instance = random.nextLong();
        }
        while (instance == 0L);
        serverInstance = instance;
    }

    @Override
    public InternalSessionId next() {
        return new SessionIdImpl(serverInstance, sequence.incrementAndGet());
    }

    @Override
    public long getServerInstance() {
        return serverInstance;
    }
}
