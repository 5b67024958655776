package com.dortaria.diffusion.security.common;

/**
 * SystemAuthenticationConfigurationImpl.
 */
public class SystemAuthenticationConfigurationImpl {
}
