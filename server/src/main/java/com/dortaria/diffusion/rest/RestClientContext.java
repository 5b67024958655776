package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.geoip.GeoIPManager;
import com.dortaria.diffusion.clients.impl.MutableClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

/**
 * What REST sessions share with the other sessions of the server.
 */
public interface RestClientContext {

    /**
     * @return authenticates REST sessions
     */
    AuthenticationManager getAuthenticationManager();

    /**
     * @return the sessions of the server
     */
    MutableClientSessions getClientSessions();

    /**
     * @return makes the fixed session properties
     */
    FixedSessionPropertiesGenerator getFixedSessionPropertiesGenerator();

    /**
     * @return looks up the location of addresses
     */
    GeoIPManager getGeoIpManager();

    /**
     * @return the metrics of all sessions
     */
    SessionMetrics getGlobalSessionMetrics();

    /**
     * @return notified of sessions opened and closed
     */
    SessionEventNotifier getSessionEventNotifier();

    /**
     * @return indexes the sessions by their properties
     */
    SessionIndex getSessionIndex();

    /**
     * @return the thread pools
     */
    CommonThreadPools getThreadPools();
}
