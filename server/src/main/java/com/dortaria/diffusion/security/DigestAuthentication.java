package com.dortaria.diffusion.security;

/**
 * DigestAuthentication.
 */
public class DigestAuthentication {
}
