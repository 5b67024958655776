package com.dortaria.diffusion.clients.properties.parser;

/**
 * CQSessionPropertyAttributeProvider.
 */
public interface CQSessionPropertyAttributeProvider {
}
