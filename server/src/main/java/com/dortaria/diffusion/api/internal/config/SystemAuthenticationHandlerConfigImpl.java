package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SystemAuthenticationHandlerConfig}.
 */
@Immutable
public final class SystemAuthenticationHandlerConfigImpl implements SystemAuthenticationHandlerConfig {

    /**
     * The hash scheme used when none is configured.
     */
    static final String DEFAULT_HASH_SCHEME = "PBKDF-SHA256-10000";

    private final String hashScheme;

    /**
     * Constructor for the handler with the default hash scheme.
     */
    public SystemAuthenticationHandlerConfigImpl() {
        this(DEFAULT_HASH_SCHEME);
    }

    /**
     * Constructor.
     *
     * @param hashScheme the hash scheme name
     */
    public SystemAuthenticationHandlerConfigImpl(String hashScheme) {
        this.hashScheme = hashScheme;
    }

    @Override
    public String getHashScheme() {
        return hashScheme;
    }
}
