package com.dortaria.diffusion.replication.hazelcast.sessions;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.hazelcast.sessions.SessionData;
import com.dortaria.diffusion.topics.selections.TopicSelectionEvent;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Entry processor that changes the selections on a session.
 */
@Immutable
public final class ApplySelectionEvent implements EntryProcessor<SessionToken, SessionData, Boolean> {

    /**
     * Instances are sent between cluster members, so changing this value breaks compatibility with
     * members still using the old one.
     */
    private static final long serialVersionUID = -2665113008539469286L;

    private final TopicSelectionEvent event;

    /**
     * Constructor.
     *
     * @param event session selection event
     */
    public ApplySelectionEvent(TopicSelectionEvent event) {
        this.event = event;
    }

    @Override
    public Boolean process(Map.Entry<SessionToken, SessionData> entry) {
        final SessionData sessionData = entry.getValue();
        // No session data means the session is absent from the map. Returning false leaves the map
        // untouched rather than creating an entry.
        if (sessionData == null) {
            return false;
        }

        sessionData.addSelection(event.getSelector(), event.getSelectionType());
        // The mutated value is written back to the map only through setValue. Without it, the
        // added selection would be lost.
        entry.setValue(sessionData);
        return true;
    }

    /**
     * @return topic selection event
     */
    public TopicSelectionEvent getEvent() {
        return event;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ApplySelectionEvent that = (ApplySelectionEvent) o;
        // Equality and hash depend only on the wrapped event, so two processors carrying equal
        // events are interchangeable.
        return event.equals(that.event);
    }

    @Override
    public int hashCode() {
        return event.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + event + ']';
    }
}
