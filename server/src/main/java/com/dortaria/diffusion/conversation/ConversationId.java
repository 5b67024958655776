package com.dortaria.diffusion.conversation;

import net.jcip.annotations.Immutable;

/**
 * Identifies a conversation: a request and the responses that belong to it.
 */
@Immutable
public final class ConversationId implements Comparable<ConversationId> {

    private final long theValue;

    /**
     * Constructor.
     *
     * @param value the value
     */
    public ConversationId(long value) {
        theValue = value;
    }

    /**
     * @return the value
     */
    public long getValue() {
        return theValue;
    }

    @Override
    public int compareTo(ConversationId other) {
        return Long.compare(theValue, other.theValue);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConversationId && ((ConversationId) obj).theValue == theValue;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(theValue);
    }

    @Override
    public String toString() {
        return "cid-" + theValue;
    }
}
