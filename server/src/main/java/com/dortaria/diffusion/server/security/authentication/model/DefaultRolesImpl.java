package com.dortaria.diffusion.server.security.authentication.model;

/**
 * DefaultRolesImpl.
 */
public class DefaultRolesImpl {
}
