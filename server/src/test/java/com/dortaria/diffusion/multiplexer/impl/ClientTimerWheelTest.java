/*
 * Holds client ids in a wheel until each delay passes, then drains them. A drain looks up each
 * expired id, releases the client through a callback, and returns the next expiry time, or
 * Long.MAX_VALUE when nothing is held.
 */
package com.dortaria.diffusion.multiplexer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Clients held back by {@link ClientTimerWheel} until their delays expire.
 */
class ClientTimerWheelTest {

    private final List<String> released = new ArrayList<>();

    /**
     * Lookup gives "c" plus the id, or null for 3; since "c3" never appears in released, an id
     * that looks up to null is not passed to the callback.
     */
    private long drain(ClientTimerWheel wheel, long now) {
        // Client 3 is no longer registered.
        return wheel.drainExpired(now, id -> id == 3 ? null : "c" + id, (id, client) -> released.add(client));
    }

    @Test
    void clientsAreReleasedOnceTheirDelayExpires() {
        final ClientTimerWheel wheel = new ClientTimerWheel(10_000, 0);
        final long start = System.currentTimeMillis();
        wheel.add(1, 5000);
        wheel.add(2, 10);
        // Adding client 1 again with 5 ms does not bring it forward: a second later only c2 is
        // released, and the next expiry is about 5000 ms after start.
        wheel.add(1, 5);
        wheel.add(3, 1);
        // Delays are capped at the maximum.
        wheel.add(4, 60_000);

        final long next = drain(wheel, System.currentTimeMillis() + 1000);
        assertEquals(List.of("c2"), released);
        assertTrue(next >= start + 5000 && next <= System.currentTimeMillis() + 5000, "next " + (next - start));

        // Ten seconds on, client 1 and the capped client 4 are released once each, and with
        // nothing held the next expiry is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, drain(wheel, System.currentTimeMillis() + 10_000));
        assertEquals(List.of("c2", "c1", "c4"), released);

        // A released client may be held back again.
        wheel.add(2, 0);
        drain(wheel, System.currentTimeMillis());
        assertEquals(List.of("c2", "c1", "c4", "c2"), released);
    }
}
