package com.dortaria.diffusion.clients.geoip;

/**
 * GeoIPData.
 */
public interface GeoIPData {
}
