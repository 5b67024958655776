package com.dortaria.diffusion.clients.geoip;

/**
 * GeoIPManager.
 */
public interface GeoIPManager {
}
