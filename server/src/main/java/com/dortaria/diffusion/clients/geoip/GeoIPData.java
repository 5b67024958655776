package com.dortaria.diffusion.clients.geoip;

import java.util.Locale;

import net.jcip.annotations.Immutable;

/**
 * What is known of where an address is.
 */
@Immutable
public final class GeoIPData {

    private final Locale locale;
    private final GeoLocation geoLocation;

    /**
     * Constructor.
     *
     * @param locale the country and language of the address
     * @param geoLocation the position of the address
     */
    public GeoIPData(Locale locale, GeoLocation geoLocation) {
        this.locale = locale;
        this.geoLocation = geoLocation;
    }

    /**
     * @return the country and language of the address
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the position of the address
     */
    public GeoLocation getGeoLocation() {
        return geoLocation;
    }
}
