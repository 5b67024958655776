package com.dortaria.diffusion.clients.token.impl;

/**
 * SessionTokenImpl.
 */
public class SessionTokenImpl {
}
