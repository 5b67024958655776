package com.dortaria.diffusion.clients.geoip;

/**
 * GeoLocation.
 */
public interface GeoLocation {
}
