package com.dortaria.diffusion.utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;
import java.nio.channels.ClosedChannelException;
import java.util.Locale;

/**
 * Classifies I/O exceptions.
 */
public final class Exceptions {

    /** Lower-case message fragments of I/O errors raised when the peer closes a connection. */
    private static final String[] ACCEPTABLE_CLOSE_MESSAGES = {
        "connection reset",
        "broken pipe",
        "forcibly closed",
        "connection was aborted",
        "connection aborted",
    };

    private Exceptions() {
    }

    /**
     * Describes an exception that reports an expected close of a connection by its peer.
     *
     * @param t the exception
     * @return a short description if {@code t} is an expected close, otherwise null
     */
    public static String acceptableCloseDescription(Throwable t) {
        if (t instanceof ClosedChannelException || t instanceof EOFException) {
            return t.getClass().getSimpleName();
        }
        if (t instanceof IOException && t.getMessage() != null) {
            final String message = t.getMessage().toLowerCase(Locale.ROOT);
            for (String acceptable : ACCEPTABLE_CLOSE_MESSAGES) {
                if (message.contains(acceptable)) {
                    return t.getMessage();
                }
            }
        }
        return null;
    }

    /**
     * @param t the exception
     * @return true if {@code t} reports an expected close of a connection by its peer
     */
    public static boolean isAcceptableClose(Throwable t) {
        return acceptableCloseDescription(t) != null;
    }

    /**
     * @param t the exception
     * @return true if {@code t} or one of its causes reports a failure to bind a socket address
     */
    public static boolean isBindException(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof BindException) {
                return true;
            }
            if (c.getCause() == c) {
                break;
            }
        }
        return false;
    }
}
