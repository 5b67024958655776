package com.dortaria.diffusion.gateway;

/**
 * Gateway.
 */
public interface Gateway {
}
