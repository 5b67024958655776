/*
 * Provides a journaler that records nothing. Both enabled checks report false for every action id,
 * journal discards all its arguments, and action name lookup returns null.
 */
package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link ActionJournaler} that does nothing.
 *
 */
@Immutable
final class ActionJournalerNullImpl implements ActionJournaler {
    /**
     * Returned by getTypeName to tell this journaler apart from others, such as the JSON one named
     * "json".
     */
    static final String NULL_NOOP_TYPE_NAME = "null-noop";
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isJournalerEnabled() {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isJournalerAndActionJournalingEnabled(int actionId) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void journal(
            final int actionId,
            final Map<String, Object> sessionContext,
            final Map<String, ?> actionContext,
            final Map<String, Object> errorContext) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        return NULL_NOOP_TYPE_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> formatJournableProperties(
        final SessionProperties sessionProperties) {
        // Unlike the other methods, which quietly return defaults, this one fails on every call
        // with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJournalingEnabledActionName(int actionId) {
        // No action has a journaling name here, whatever the id.
        return null;
    }
}
