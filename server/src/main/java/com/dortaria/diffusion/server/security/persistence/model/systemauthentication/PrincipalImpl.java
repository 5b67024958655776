package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

/**
 * PrincipalImpl.
 */
public class PrincipalImpl {
}
