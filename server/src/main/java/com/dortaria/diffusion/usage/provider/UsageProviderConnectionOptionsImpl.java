package com.dortaria.diffusion.usage.provider;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.dortaria.diffusion.usage.config.UsageProviderConnectionOptions;

import net.jcip.annotations.NotThreadSafe;

/**
 * Collection of connection options used when connecting to the usage collectors.
 * <p>
 * By default
 * <ul>
 * <li>the value for {@link ConnectionOption#RETRY_DELAY} is set by the system property
 * {@code diffusion.usage.provider.retry.delay} which defaults to 1 second</li>
 * <li>the value for {@link ConnectionOption#RETRY_TIME_BEFORE_SWITCH} is set by the system property
 * {@code diffusion.usage.provider.retry.seconds.before.switch} which defaults to 600 seconds</li>
 * <li>the value for {@link ConnectionOption#INPUT_BUFFER_SIZE} is 1024</li>
 * <li>the value for {@link ConnectionOption#OUTPUT_BUFFER_SIZE} is 131,072</li>
 * <li>the value for {@link ConnectionOption#MAXIMUM_QUEUE_SIZE} is 1000</li>
 * <li>the value for {@link ConnectionOption#CONNECTION_TIMEOUT} is 2000ms</li>
 * <li>the value for {@link ConnectionOption#WRITE_TIMEOUT} is 2000ms</li>
 * </ul>
 *
 */
@NotThreadSafe
public final class UsageProviderConnectionOptionsImpl implements UsageProviderConnectionOptions {

    static final int DEFAULT_RETRY_DELAY = 1;
    static final int DEFAULT_RETRY_TIME_BEFORE_SWITCH = 600;
    static final int DEFAULT_INPUT_BUFFER_SIZE = 1024;

    private final ObjectIntMap<ConnectionOption> theConnectionOptions;

    /**
     * Creates {@link UsageProviderConnectionOptions} with default configuration.
     */
    public UsageProviderConnectionOptionsImpl() {
        theConnectionOptions = new ObjectIntHashMap<>();

        // Integer.getInteger falls back to the default when the property is absent or not a valid
        // integer. The value is in seconds.
        theConnectionOptions.put(ConnectionOption.RETRY_DELAY, Integer.getInteger("diffusion.usage.provider.retry.delay", DEFAULT_RETRY_DELAY));
        // Default 600 seconds, which is 10 minutes.
        theConnectionOptions.put(ConnectionOption.RETRY_TIME_BEFORE_SWITCH, Integer.getInteger("diffusion.usage.provider.retry.seconds.before.switch",
                DEFAULT_RETRY_TIME_BEFORE_SWITCH));
        theConnectionOptions.put(ConnectionOption.INPUT_BUFFER_SIZE, DEFAULT_INPUT_BUFFER_SIZE);
        // 131072 is 128 × 1024 bytes.
        theConnectionOptions.put(ConnectionOption.OUTPUT_BUFFER_SIZE, 131072);
        theConnectionOptions.put(ConnectionOption.MAXIMUM_QUEUE_SIZE, 1000);
        theConnectionOptions.put(ConnectionOption.CONNECTION_TIMEOUT, 2000);
        theConnectionOptions.put(ConnectionOption.WRITE_TIMEOUT, 2000);
    }

    @Override
    public int getOption(final ConnectionOption connectionOption) {
        // An HPPC map returns 0 for a key that was never put.
        return theConnectionOptions.get(connectionOption);
    }

    @Override
    public int setOption(final ConnectionOption connectionOption, final int newValue) {
        // Returns the previous value, or 0 if the option had none.
        return theConnectionOptions.put(connectionOption, newValue);
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the option values, matching equals below.
        return theConnectionOptions.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UsageProviderConnectionOptionsImpl)) {
            return false;
        }

        final UsageProviderConnectionOptionsImpl other = (UsageProviderConnectionOptionsImpl) obj;
        return theConnectionOptions.equals(other.theConnectionOptions);
    }
}
