package com.dortaria.diffusion.usage.identifier;

import java.util.function.BiFunction;

/**
 * Resolves the identifier of a usage instance from the server name and the
 * lowest connector port.
 */
public interface UsageInstanceIdentifierResolver extends BiFunction<String, Integer, String> {
}
