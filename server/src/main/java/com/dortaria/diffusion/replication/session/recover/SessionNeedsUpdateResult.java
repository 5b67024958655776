/*
 * Recovery result carrying the topic selections of a session that was found. Two results are equal
 * when their selections are equal, and they hash the same way.
 */
package com.dortaria.diffusion.replication.session.recover;

import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;

import net.jcip.annotations.Immutable;

/**
 * Session template yielded by recovery that needs updating.
 */
@Immutable
public final class SessionNeedsUpdateResult implements SessionRecoveryResult {

    /**
     * Must not be null, since equals and hashCode call methods on it directly.
     */
    private final ScopedTopicSelections selections;

    /**
     * Constructor.
     */
    public SessionNeedsUpdateResult(ScopedTopicSelections selections) {
        this.selections = selections;
    }

    @Override
    public boolean isSessionMissing() {
        return false;
    }

    @Override
    public ScopedTopicSelections getSelections() {
        return selections;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes, rather than using instanceof, keeps a subclass from ever
        // equalling this type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SessionNeedsUpdateResult that = (SessionNeedsUpdateResult) o;
        return selections.equals(that.selections);

    }

    @Override
    public int hashCode() {
        return selections.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
            + "selections=" + selections
            + ']';
    }
}
