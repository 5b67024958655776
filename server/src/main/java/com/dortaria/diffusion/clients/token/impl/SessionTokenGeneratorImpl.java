package com.dortaria.diffusion.clients.token.impl;

/**
 * SessionTokenGeneratorImpl.
 */
public class SessionTokenGeneratorImpl {
}
