package com.dortaria.diffusion.server.security.authorisation.model;

/**
 * LoggingAuthorisationProvider.
 */
public class LoggingAuthorisationProvider {
}
