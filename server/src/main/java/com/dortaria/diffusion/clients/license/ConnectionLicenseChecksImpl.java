package com.dortaria.diffusion.clients.license;

/**
 * ConnectionLicenseChecksImpl.
 */
public class ConnectionLicenseChecksImpl {
}
