package com.dortaria.diffusion.clients.license;

/**
 * ConnectionLicenseChecks.
 */
public interface ConnectionLicenseChecks {
}
