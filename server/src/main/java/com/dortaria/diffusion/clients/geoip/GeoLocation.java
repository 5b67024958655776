package com.dortaria.diffusion.clients.geoip;

import net.jcip.annotations.Immutable;

/**
 * A latitude and longitude.
 */
@Immutable
public final class GeoLocation {

    private final float latitude;
    private final float longitude;

    /**
     * Constructor.
     *
     * @param latitude the latitude in degrees
     * @param longitude the longitude in degrees
     */
    public GeoLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return the latitude in degrees
     */
    public float getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude in degrees
     */
    public float getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
