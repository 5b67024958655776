package com.dortaria.diffusion.security.common;

/**
 * RoleImpl.
 */
public class RoleImpl {
}
