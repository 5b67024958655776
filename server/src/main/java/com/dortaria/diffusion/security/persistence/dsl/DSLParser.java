package com.dortaria.diffusion.security.persistence.dsl;

/**
 * DSLParser.
 */
public interface DSLParser<T> {
}
