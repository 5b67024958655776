package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FanOutLinkConfig;

/**
 * Implementation of {@link FanOutLinkConfig}.
 */
public final class FanOutLinkConfigImpl extends ConfigImpl implements FanOutLinkConfig {

    private final String name;

    private final String selector;

    /**
     * Constructor.
     *
     * @param name the link name
     * @param selector the topic selector
     * @throws ConfigException if the name or selector is blank
     */
    FanOutLinkConfigImpl(String name, String selector) throws ConfigException {
        this.name = checkAndTrim("Fan-out link name", name);
        this.selector = checkAndTrim("Fan-out link selector", selector);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSelector() {
        return selector;
    }
}
