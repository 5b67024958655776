package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.licence.LicenceQuery;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;

/**
 * Loads, checks and replaces the licence of the server.
 */
public interface LicenceLoader {

    /**
     * Load the licence file again if it has changed since it was loaded.
     *
     * @return the outcome
     */
    ReplaceLicenceResponse reloadIfChanged();

    /**
     * Check a licence and, if it passes, install it and write it to the
     * licence file.
     *
     * @param licenceBytes the licence
     * @return the outcome
     */
    ReplaceLicenceResponse reload(byte[] licenceBytes);

    /**
     * @return true if the installed licence has expired
     */
    boolean isExpired();

    /**
     * @return the licence that was loaded and verified
     */
    LicenceQuery getLicence();
}
