package com.dortaria.diffusion.usage.provider;

import net.jcip.annotations.NotThreadSafe;

/**
 * Retries a collector after a fixed delay until the retry time before a
 * switch has passed; a retry time of zero or less never switches.
 */
@NotThreadSafe
final class UsageProviderBackoffPolicyImpl implements UsageProviderBackoffPolicy {

    private final long retryDelay;
    private final long retryTimeBeforeSwitch;
    private long waited;

    /**
     * Constructor.
     *
     * @param retryDelay the delay between retries, in seconds
     * @param retryTimeBeforeSwitch how long to retry before switching, in seconds
     */
    UsageProviderBackoffPolicyImpl(long retryDelay, long retryTimeBeforeSwitch) {
        this.retryDelay = retryDelay;
        this.retryTimeBeforeSwitch = retryTimeBeforeSwitch;
    }

    @Override
    public long nextBackoff() {
        if (retryTimeBeforeSwitch > 0 && waited >= retryTimeBeforeSwitch) {
            return -1;
        }
        waited += retryDelay;
        return retryDelay;
    }

    @Override
    public void reset() {
        waited = 0;
    }
}
