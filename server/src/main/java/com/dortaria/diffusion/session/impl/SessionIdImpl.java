package com.dortaria.diffusion.session.impl;

import net.jcip.annotations.Immutable;

/**
 * {@link InternalSessionId} as two longs. The string form is both in hexadecimal, joined by a
 * hyphen.
 */
@Immutable
public final class SessionIdImpl implements InternalSessionId, Comparable<SessionIdImpl> {

    private final long theServerInstance;
    private final long theValue;

    /**
     * Constructor.
     *
     * @param serverInstance the server instance
     * @param value the value
     */
    public SessionIdImpl(long serverInstance, long value) {
        theServerInstance = serverInstance;
        theValue = value;
    }

    /**
     * Parses the string form.
     *
     * @param s the string form, as {@link #toString()} gives
     * @return the session id
     * @throws IllegalArgumentException if {@code s} is not a session id
     */
    public static SessionIdImpl parseString(String s) {
        if (s == null) {
            throw new IllegalArgumentException("No session id");
        }
        final int hyphen = s.indexOf('-');
        if (hyphen <= 0 || hyphen == s.length() - 1) {
            throw new IllegalArgumentException("Invalid session id: " + s);
        }
        try {
            return new SessionIdImpl(
                Long.parseUnsignedLong(s.substring(0, hyphen), 16),
                Long.parseUnsignedLong(s.substring(hyphen + 1), 16));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid session id: " + s, e);
        }
    }

    @Override
    public long getServerInstance() {
        return theServerInstance;
    }

    @Override
    public long getValue() {
        return theValue;
    }

    @Override
    public int compareTo(SessionIdImpl other) {
        final int c = Long.compare(theServerInstance, other.theServerInstance);
        return c != 0 ? c : Long.compare(theValue, other.theValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InternalSessionId)) {
            return false;
        }
        final InternalSessionId other = (InternalSessionId) obj;
        return theServerInstance == other.getServerInstance() && theValue == other.getValue();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(theServerInstance) * 31 + Long.hashCode(theValue);
    }

    @Override
    public String toString() {
        return String.format("%016x-%016x", theServerInstance, theValue);
    }
}
