package com.dortaria.diffusion.clients.impl;

/**
 * ConnectionState.
 */
public class ConnectionState {
}
