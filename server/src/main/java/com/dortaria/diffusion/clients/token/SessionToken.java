package com.dortaria.diffusion.clients.token;

/**
 * SessionToken.
 */
public interface SessionToken {
}
