package com.dortaria.diffusion.message;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Logs, at trace level, the messages written to a channel: each is appended while the write is
 * built, and the batch is logged once written.
 */
public final class MessageLogger {

    private static final Logger LOG = I18nLogger.getLogger(MessageLogger.class);

    private static final ThreadLocal<StringBuilder> PENDING = ThreadLocal.withInitial(StringBuilder::new);

    private MessageLogger() {
    }

    /**
     * Notes a message written.
     *
     * @param message the message
     */
    public static void appendMessage(Message message) {
        if (LOG.isTraceEnabled()) {
            PENDING.get().append("\n  ").append(message);
        }
    }

    /**
     * Logs the messages noted since the last call.
     *
     * @param destination where the messages go
     * @param messageCount the number of messages
     */
    public static void logMessages(Object destination, int messageCount) {
        if (LOG.isTraceEnabled()) {
            final StringBuilder pending = PENDING.get();
            LOG.trace("Writing {} messages to {}:{}", messageCount, destination, pending);
            pending.setLength(0);
        }
    }
}
