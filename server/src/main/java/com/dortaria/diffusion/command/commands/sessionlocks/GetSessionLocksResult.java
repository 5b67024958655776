package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The details of the session locks that are held, by name.
 */
@Immutable
public final class GetSessionLocksResult {

    private final Map<String, ClientControl.SessionLockDetails> locks;

    /**
     * Constructor.
     *
     * @param locks the details of the locks, by name
     */
    public GetSessionLocksResult(Map<String, ClientControl.SessionLockDetails> locks) {
        this.locks = Collections.unmodifiableMap(locks);
    }

    /**
     * @return the details of the locks, by name
     */
    public Map<String, ClientControl.SessionLockDetails> getLocks() {
        return locks;
    }

    @Override
    public String toString() {
        return "GetSessionLocksResult" + locks;
    }
}
