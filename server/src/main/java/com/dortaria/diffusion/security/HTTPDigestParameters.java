package com.dortaria.diffusion.security;

/**
 * HTTPDigestParameters.
 */
public class HTTPDigestParameters {
}
