package com.dortaria.diffusion.usage.provider;

/**
 * Creates the usage provider link that the configuration calls for.
 */
public interface UsageProviderLinkFactory {

    /**
     * @return the link
     */
    UsageProviderLink create();
}
