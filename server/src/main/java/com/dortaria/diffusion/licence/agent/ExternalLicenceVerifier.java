package com.dortaria.diffusion.licence.agent;

/**
 * An extra check of the licence, supplied in a jar that the licence names.
 * Each check throws a
 * {@link com.dortaria.diffusion.licence.DiffusionLicenceException} if it
 * fails.
 */
public interface ExternalLicenceVerifier {

    /**
     * Check the licence as the server starts; a failure stops the start.
     */
    void verifyStartup();

    /**
     * Check the licence periodically while the server runs; a failure is
     * logged.
     */
    void verifyPeriodic();

    /**
     * @return the delay before the first periodic check, in milliseconds
     */
    long getVerifyInitialDelay();

    /**
     * @return the period of the periodic checks, in milliseconds
     */
    long getVerifyPeriod();
}
