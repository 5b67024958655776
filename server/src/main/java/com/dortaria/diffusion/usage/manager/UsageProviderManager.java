package com.dortaria.diffusion.usage.manager;

/**
 * The {@link UsageManager} of a provider, which sends its snapshots to its
 * collectors.
 */
public interface UsageProviderManager extends UsageManager {
}
