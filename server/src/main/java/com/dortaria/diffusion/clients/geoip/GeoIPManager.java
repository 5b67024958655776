package com.dortaria.diffusion.clients.geoip;

/**
 * Looks up where client addresses are.
 */
public interface GeoIPManager {

    /**
     * @return whether lookups are available
     */
    boolean isEnabled();

    /**
     * @param address an IP address
     * @return what is known of the address, or {@code null} if nothing
     */
    GeoIPData getGeoIPData(String address);
}
