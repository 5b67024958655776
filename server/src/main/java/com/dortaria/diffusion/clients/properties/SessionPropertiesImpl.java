package com.dortaria.diffusion.clients.properties;

/**
 * SessionPropertiesImpl.
 */
public class SessionPropertiesImpl {
}
