/*
 * Holds eight server components handed in at construction and returns each one unchanged from the
 * matching getter of the REST client context. Every caller of one instance gets the same component
 * objects. Nothing is created, copied or checked here; the instance only carries them.
 */
package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.clients.impl.MutableClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import net.jcip.annotations.Immutable;

/**
 * {@link RestClientContext} made from the server's components.
 */
@Immutable
public final class RestClientContextImpl implements RestClientContext {

    /**
     * Fields are final and set only in the constructor, so each getter returns the same object on
     * every call.
     */
    private final AuthenticationManager theAuthenticationManager;
    private final MutableClientSessions theMutableClientSessions;
    private final FixedSessionPropertiesGenerator theFixedSessionPropertiesGenerator;
    private final GeoIPManager theGeoIPManager;
    private final SessionMetrics theSessionMetrics;
    private final SessionEventNotifier theSessionEventNotifier;
    private final SessionIndex theSessionIndex;
    private final CommonThreadPools theCommonThreadPools;

    /**
     * Constructor.
     *
     * @param authenticationManager authenticates REST sessions
     * @param mutableClientSessions the sessions of the server
     * @param fixedSessionPropertiesGenerator makes the fixed session properties
     * @param geoIPManager looks up the location of addresses
     * @param sessionMetrics the metrics of all sessions
     * @param sessionEventNotifier notified of sessions opened and closed
     * @param sessionIndex indexes the sessions by their properties
     * @param commonThreadPools the thread pools
     */
    public RestClientContextImpl(
        AuthenticationManager authenticationManager,
        MutableClientSessions mutableClientSessions,
        FixedSessionPropertiesGenerator fixedSessionPropertiesGenerator,
        GeoIPManager geoIPManager,
        SessionMetrics sessionMetrics,
        SessionEventNotifier sessionEventNotifier,
        SessionIndex sessionIndex,
        CommonThreadPools commonThreadPools) {
        // No argument is checked for null; a null passed here comes back as null from its getter
        // rather than failing now.
        theAuthenticationManager = authenticationManager;
        theMutableClientSessions = mutableClientSessions;
        theFixedSessionPropertiesGenerator = fixedSessionPropertiesGenerator;
        theGeoIPManager = geoIPManager;
        theSessionMetrics = sessionMetrics;
        theSessionEventNotifier = sessionEventNotifier;
        theSessionIndex = sessionIndex;
        theCommonThreadPools = commonThreadPools;
    }

    @Override
    public AuthenticationManager getAuthenticationManager() {
        return theAuthenticationManager;
    }

    @Override
    public MutableClientSessions getClientSessions() {
        return theMutableClientSessions;
    }

    @Override
    public FixedSessionPropertiesGenerator getFixedSessionPropertiesGenerator() {
        return theFixedSessionPropertiesGenerator;
    }

    @Override
    public GeoIPManager getGeoIpManager() {
        return theGeoIPManager;
    }

    /**
     * The interface calls these the global session metrics; they are the sessionMetrics argument,
     * unchanged.
     */
    @Override
    public SessionMetrics getGlobalSessionMetrics() {
        return theSessionMetrics;
    }

    /**
     * The notifier is the constructor's sessionEventNotifier argument; this class never calls it
     * itself, it only hands it on.
     */
    @Override
    public SessionEventNotifier getSessionEventNotifier() {
        return theSessionEventNotifier;
    }

    /**
     * The index is likewise handed on, not used, by this class.
     */
    @Override
    public SessionIndex getSessionIndex() {
        return theSessionIndex;
    }

    /**
     * No pools are created here; the getter returns the instance passed in, so REST work shares
     * whatever pools the caller built.
     */
    @Override
    public CommonThreadPools getThreadPools() {
        return theCommonThreadPools;
    }
}
