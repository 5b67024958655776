package com.dortaria.diffusion.clients.license;

/**
 * AbstractConnectionLicenseChecks.
 */
public abstract class AbstractConnectionLicenseChecks {
}
