package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.api.config.ConnectorConfig;

import java.util.List;
import java.util.function.Function;

/**
 * Resolves the lowest port of the server's connectors, part of the usage
 * instance identifier.
 */
public interface LowestConnectorPortResolver extends Function<List<ConnectorConfig>, Integer> {
}
