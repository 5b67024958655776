package com.dortaria.diffusion.clients.identity;

/**
 * SessionIdGeneratorImpl.
 */
public class SessionIdGeneratorImpl {
}
