package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SelectorThreadPoolConfig;

/**
 * Implementation of {@link SelectorThreadPoolConfig}. Two pools are equal if they have the same
 * name and size.
 */
public final class SelectorThreadPoolConfigImpl extends ConfigImpl implements SelectorThreadPoolConfig {

    private final String name;

    private final int size;

    /**
     * Constructor.
     *
     * @param name the pool name
     * @param size the number of threads
     * @throws ConfigException if the name is blank or the size is less than 1
     */
    public SelectorThreadPoolConfigImpl(String name, int size) throws ConfigException {
        this.name = checkAndTrim("Selector thread pool name", name);
        this.size = checkRange("Selector thread pool size", size, 1, Integer.MAX_VALUE);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SelectorThreadPoolConfigImpl)) {
            return false;
        }
        final SelectorThreadPoolConfigImpl other = (SelectorThreadPoolConfigImpl) o;
        return size == other.size && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + size;
    }
}
