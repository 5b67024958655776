package com.dortaria.diffusion.licence;

import com.verhas.licensor.License;

import java.util.Properties;

/**
 * A class used only to access properties of the {@link License} object The 
 * {@link License#licenseProperties} field is protected, without accessor methods.
 * We use this wrapper to access that field for verification of the 
 * licence information.
 */
public final class License3JImpl extends License {
    /**
     * Accesses the {@link License#licenseProperties} directly.
     * 
     * @return the license properties
     */
    public Properties getProperties() {
        // Returns the inherited field itself, so changes made through this reference alter the
        // licence's own properties.
        return licenseProperties;
    }
}
