package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.api.config.ConnectorConfig;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Resolves the lowest port of the connectors; 0 if there are none.
 */
@Immutable
public final class LowestConnectorPortResolverImpl implements LowestConnectorPortResolver {

    @Override
    public Integer apply(List<ConnectorConfig> connectors) {
        return connectors.stream().mapToInt(ConnectorConfig::getPort).min().orElse(0);
    }
}
