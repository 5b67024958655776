package com.dortaria.diffusion.licence;

import java.util.Properties;

import javax0.license3j.License;

/**
 * A {@link License} that has been read, with its features given as properties
 * for verification of the licence information.
 */
public final class License3JImpl extends License {

    /**
     * Wraps a licence that has been read.
     *
     * @param license the licence read
     */
    public License3JImpl(License license) {
        super(license);
    }

    /**
     * Gives the features of the licence as properties, named by feature name.
     *
     * @return the license properties
     */
    public Properties getProperties() {
        final Properties properties = new Properties();
        getFeatures().forEach((name, feature) -> properties.setProperty(name, feature.valueString()));
        return properties;
    }
}
