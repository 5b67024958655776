package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.geoip.GeoIPData;

import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * The results gathered by the handlers of one connection attempt.
 */
@NotThreadSafe
final class ConnectionState {

    private Map<String, String> authenticationResult;
    private GeoIPData geoIpData;

    /**
     * @return the session properties from authentication, or {@code null}
     */
    Map<String, String> getAuthenticationResult() {
        return authenticationResult;
    }

    /**
     * @param authenticationResult the session properties from authentication
     */
    void setAuthenticationResult(Map<String, String> authenticationResult) {
        this.authenticationResult = authenticationResult;
    }

    /**
     * @return the geographic data of the client, or {@code null}
     */
    GeoIPData getGeoIpData() {
        return geoIpData;
    }

    /**
     * @param geoIpData the geographic data of the client
     */
    void setGeoIpData(GeoIPData geoIpData) {
        this.geoIpData = geoIpData;
    }
}
