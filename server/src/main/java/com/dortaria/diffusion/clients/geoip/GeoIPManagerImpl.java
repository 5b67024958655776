package com.dortaria.diffusion.clients.geoip;

import com.dortaria.diffusion.api.config.GeoIpConfig;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GeoIP lookup of the server. The server holds no reader for GeoIP
 * databases, so a configuration that enables lookups is reported and no
 * lookup is made: sessions get the unknown locale and position.
 */
@Immutable
public final class GeoIPManagerImpl implements GeoIPManager {

    private static final Logger LOG = LoggerFactory.getLogger(GeoIPManagerImpl.class);

    /**
     * Constructor.
     *
     * @param config the GeoIP configuration
     */
    public GeoIPManagerImpl(GeoIpConfig config) {
        if (config.isEnabled()) {
            LOG.warn(
                "GeoIP lookup is configured with database {} but no GeoIP database reader is available; " +
                "session locations will be unknown",
                config.getFileName());
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public GeoIPData getGeoIPData(String address) {
        return null;
    }
}
