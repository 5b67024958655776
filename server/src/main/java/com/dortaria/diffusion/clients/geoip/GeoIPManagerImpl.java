package com.dortaria.diffusion.clients.geoip;

/**
 * GeoIPManagerImpl.
 */
public class GeoIPManagerImpl {
}
