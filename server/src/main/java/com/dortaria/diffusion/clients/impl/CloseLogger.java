/*
 * Picks the log level and message key for a session close from the close reason and any causing
 * exception. logClosing gathers the session's connection type, ID, principal, connector and remote
 * address, and shows "Disconnected" when there is no message channel. With no cause it chooses the
 * level by reason alone. Otherwise it strips a CompletionException wrapper and passes the cause to
 * logClosingExceptionally, which tests for a timeout, then CustomCloseLogging, then an
 * acceptable-close description, in that order, before falling back to a warning that includes the
 * cause.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.exceptions.CustomCloseLogging;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.Exceptions;

import java.nio.channels.InterruptedByTimeoutException;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialised logger that deals with logging closes of clients.
 * <p>
 * Based on the "reason" for close and any exception that caused the close the
 * appropriate log level is used.
 *
 */
@Immutable
final class CloseLogger {

    private final Logger logger;

    /**
     * Uses this class's own logger; the other constructor accepts any logger, and both wrap it
     * with I18nLogger.
     */
    CloseLogger() {
        this(LoggerFactory.getLogger(CloseLogger.class));
    }

    CloseLogger(Logger logger) {
        this.logger = I18nLogger.getLogger(logger);
    }

    /**
     * Log a client closing.
     * <p>
     * The reason and any cause are logged to separate parts of the log
     * message.
     *
     * @param session the session being closed
     * @param messageChannel the message channel, which might be null
     * @param reason the reason for the close, which determines the log level
     * @param cause which might be null
     */
    @SuppressWarnings("boxing")
    public void logClosing(
            ClientPackageInterface session,
            MessageChannel messageChannel,
            ClientCloseReason reason,
            Throwable cause) {
        // A null channel is shown as the text "Disconnected" in the channel slot of the message.
        Object mc = messageChannel != null ? messageChannel : "Disconnected";
        String connectionType = session.getConnectionType().getDisplayName();
        InternalSessionId sessionId = session.getSessionId();
        String principal = session.getPrincipal();
        String connectorName = session.getConnectorName();
        String remoteAddress = session.getRemoteAddress();

        if (cause == null) {
            // Closes by the client or the controller go to debug, CLIENT_UNRESPONSIVE goes to warn
            // without the channel, and every other reason, for example LOST_MESSAGES, goes to
            // info.
            switch (reason) {
                case CLOSED_BY_CLIENT:
                case CLOSED_BY_CONTROLLER:
                    logger.debug("CLIENTS_CLIENT_CLOSING",
                            connectionType,
                            sessionId,
                            principal,
                            connectorName,
                            remoteAddress,
                            reason,
                            mc);
                    break;

                case CLIENT_UNRESPONSIVE:
                    logger.warn("CLIENTS_CLIENT_CLOSING_WITH_UNRESPONSIVE",
                            connectionType,
                            sessionId,
                            principal,
                            connectorName,
                            remoteAddress,
                            reason);
                    break;

                default:
                    logger.info("CLIENTS_CLIENT_CLOSING",
                            connectionType,
                            sessionId,
                            principal,
                            connectorName,
                            remoteAddress,
                            reason,
                            mc);
                    break;
            }
            return;
        }

        // Only one CompletionException layer is removed, so the checks below see the exception
        // that the completion stage failed with.
        cause = unwrap(cause);
        logClosingExceptionally(
                reason,
                connectionType,
                sessionId,
                principal,
                connectorName,
                remoteAddress,
                mc,
                cause);
    }

    private static Throwable unwrap(Throwable cause) {
        if (cause instanceof CompletionException) {
            return cause.getCause();
        }
        return cause;
    }

    private void logClosingExceptionally(
            ClientCloseReason reason,
            String connectionType,
            InternalSessionId sessionId,
            String principal,
            String connectorName,
            String remoteAddress,
            Object mc,
            Throwable cause) {
        // A timeout is logged at info with fixed text in place of the channel, and without the
        // exception.
        if (cause instanceof InterruptedByTimeoutException) {
            logger.info("CLIENTS_CLIENT_CLOSING",
                    connectionType,
                    sessionId,
                    principal,
                    connectorName,
                    remoteAddress,
                    reason,
                    "Connection timed out");
            return;
        }

        // The exception decides for itself: with the stack trace omitted, its message replaces the
        // reason at info level; otherwise it is logged at warn with the cause attached.
        if (cause instanceof CustomCloseLogging) {
            if (((CustomCloseLogging) cause).getOmitStackTrace()) {
                logger.info("CLIENTS_CLIENT_CLOSING",
                        connectionType,
                        sessionId,
                        principal,
                        connectorName,
                        remoteAddress,
                        cause.getMessage(),
                        mc);
            } else {
                logger.warn("CLIENTS_CLIENT_CLOSING_WITH_CAUSE",
                        connectionType,
                        sessionId,
                        principal,
                        connectorName,
                        remoteAddress,
                        reason,
                        mc,
                        cause);
            }
            return;
        }

        // A non-null description marks a close that Exceptions recognises, logged at info under
        // the CLIENTS_CLIENT_CLOSING_2 key with the description added.
        String acceptableClose = Exceptions.acceptableCloseDescription(cause);
        if (acceptableClose != null) {
            logger.info("CLIENTS_CLIENT_CLOSING_2",
                    connectionType,
                    sessionId,
                    principal,
                    connectorName,
                    remoteAddress,
                    reason,
                    acceptableClose,
                    mc);
            return;
        }

        // Any cause not matched above is logged at warn, with the cause passed as the final
        // argument.
        logger.warn("CLIENTS_CLIENT_CLOSING_WITH_CAUSE",
                connectionType,
                sessionId,
                principal,
                connectorName,
                remoteAddress,
                reason,
                mc,
                cause);
    }
}
