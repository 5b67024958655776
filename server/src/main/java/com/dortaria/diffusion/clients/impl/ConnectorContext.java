package com.dortaria.diffusion.clients.impl;

/**
 * ConnectorContext.
 */
public interface ConnectorContext {
}
