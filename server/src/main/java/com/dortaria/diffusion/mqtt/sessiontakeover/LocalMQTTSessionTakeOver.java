/*
 * When a new MQTT session arrives, this finds every other indexed session with the same MQTT
 * client ID. Each one owned by the same principal is closed as taken over; for each one owned by a
 * different principal, the caller is told through the supplied callback.
 */
package com.dortaria.diffusion.mqtt.sessiontakeover;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.SingleValuePropertyAttribute;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implements session take-over for local clients by disconnecting the original session.
 */
@Immutable
public final class LocalMQTTSessionTakeOver implements MQTTSessionTakeOver {
    private static final Logger LOG = I18nLogger.getLogger(LocalMQTTSessionTakeOver.class);

    /**
     * Session property attributes that the index is queried on: the MQTT client ID and the session
     * ID.
     */
    private static final SingleValuePropertyAttribute CLIENT_ID_ATTRIBUTE =
        new SingleValuePropertyAttribute("$MQTTClientId");
    private static final SingleValuePropertyAttribute SESSION_ID_ATTRIBUTE =
        new SingleValuePropertyAttribute("$SessionId");

    private final SessionIndex sessionIndex;

    /**
     * Constructor.
     *
     * @param sessionIndex the index of active sessions
     */
    public LocalMQTTSessionTakeOver(SessionIndex sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    @Override
    public void onNewMQTTSession(
        InternalSessionId sessionId,
        String clientId,
        String principal,
        Consumer<InternalSessionId> onTakeOverNotPermitted) {

        // Matches sessions with the same client ID, but leaves out the new session itself by
        // comparing the string form of its ID, so a session never takes over itself.
        final Query<SessionProperties> query =
            QueryFactory.and(
                QueryFactory.equal(CLIENT_ID_ATTRIBUTE, clientId),
                QueryFactory.not(QueryFactory.equal(SESSION_ID_ATTRIBUTE, sessionId.toString())));

        // Each matching session is handled on its own, so one call can close some sessions and
        // report others.
        sessionIndex.evaluateClientSessionsToStream(query)
            .forEach(session -> {
                final InternalSessionId otherSessionId = session.getSessionId();
                final String otherPrincipal = session.getPrincipal();
                // The new session's principal must be non-null. A null principal on the other
                // session counts as a mismatch.
                if (principal.equals(otherPrincipal)) {
                    LOG.info("MQTT_SESSION_TAKEN_OVER", otherSessionId, sessionId, clientId);
                    session.close(ClientCloseReason.SESSION_TAKEN_OVER, null);
                }
                else {
                    // The other session stays open. Only its ID is passed on, and the caller
                    // decides what to do.
                    onTakeOverNotPermitted.accept(otherSessionId);
                }
            });
    }

}
