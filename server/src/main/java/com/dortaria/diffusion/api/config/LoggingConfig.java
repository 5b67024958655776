package com.dortaria.diffusion.api.config;

/**
 * Where the server writes its logs.
 */
public interface LoggingConfig extends Config {
}
