package com.dortaria.diffusion.security.common;

/**
 * SystemPrincipalImpl.
 */
public class SystemPrincipalImpl {
}
