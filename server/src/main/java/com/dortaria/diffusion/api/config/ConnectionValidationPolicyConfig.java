package com.dortaria.diffusion.api.config;

/**
 * A connection validation policy of a connector.
 */
public interface ConnectionValidationPolicyConfig extends ValidationPolicyConfig {
}
