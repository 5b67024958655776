package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientCloseReason;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * {@link net.jcip.annotations.ThreadSafe ThreadSafe} implementation of {@link SessionExpiryManager}.
 *
 */
@ThreadSafe
public final class SessionExpiryManagerImpl implements SessionExpiryManager {
    private static final Logger LOG = I18nLogger.getLogger(SessionExpiryManagerImpl.class);

    /**
     * Grace time in milliseconds added to the session expiry time, and the minimum delay before expiry.
     */
    /*package*/ static final long GRACE_MS = 1_000L;

    private final TimeoutSupervisor theTimeoutSupervisor;
    /** {@link ConcurrentHashMap} is thread safe */
    private final Map<Client, Cancellable> theCloseFutures = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param clientSessions to register client lifecycle listeners.
     * @param timeoutSupervisor the executor used to schedule future session closure
     */
    public SessionExpiryManagerImpl(
            ClientSessions clientSessions,
            TimeoutSupervisor timeoutSupervisor) {

        theTimeoutSupervisor = timeoutSupervisor;
        // Closing a client cancels its pending timeout and drops its map entry, so no timer
        // outlives the session.
        clientSessions.addCloseListener(this::cancelExpiry);
    }

    /**
     * Calculate session expiry timeout using the client's expiry time and schedule the client to be closed when due.
     *
     * @param client for which to schedule expiry
     */
    @Override
    public void setExpiry(Client client) {
        // Without an $ExpiryTime property, no expiry is scheduled.
        String expiryString = client.getSessionProperties().getProperty("$ExpiryTime");

        if (expiryString != null) {
            // Add a grace period to the expiry time.
            long expiryTime;
            try {
                // $ExpiryTime is an absolute time in milliseconds. For example, now + 60000 gives
                // a delay of 61000.
                expiryTime = Long.parseLong(expiryString) + GRACE_MS;
            }
            catch (NumberFormatException ex) {
                LOG.error("UNEXPECTED_ERROR", "Unexpected invalid expiry time - expiring now");
                // This value is long past, so the delay clamps to GRACE_MS and the client closes
                // after about one second.
                expiryTime = GRACE_MS;
            }

            // put replaces any earlier entry without cancelling its timer. This is why resetExpiry
            // cancels first.
            theCloseFutures.put(
                client,
                theTimeoutSupervisor.scheduleTimeout(
                    ignored -> onClientExpired(client),
                    // the delay is never less than GRACE_MS
                    Math.max(expiryTime - SystemTime.currentTimeMillis(), GRACE_MS),
                    TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Reset the client's expiry to current time plus the expiry time interval extracted from client session
     * properties.
     *
     * @param client for which to schedule expiry
     */
    @Override
    public void resetExpiry(Client client) {
        // Cancel must come before set, or the old timer would keep running untracked.
        cancelExpiry(client);
        setExpiry(client);
    }

    private void onClientExpired(Client client) {
        // The entry is removed before close, so the close listener's cancelExpiry finds nothing to
        // cancel.
        theCloseFutures.remove(client);
        client.close(ClientCloseReason.EXPIRED, null);
    }

    private void cancelExpiry(Client client) {
        Cancellable oldFuture = theCloseFutures.remove(client);
        if (oldFuture != null) {
            oldFuture.cancel();
        }
    }

    /*package*/
    boolean hasClient(Client client) {
        // True only while an expiry is pending for the client.
        return theCloseFutures.containsKey(client);
    }


}
