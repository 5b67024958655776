/*
 * Holds socket options: input and output buffer sizes, each 128 KiB by default, and keep-alive,
 * no-delay and reuse-address flags, which are all on by default. Every setter fails while the
 * config is locked, and the buffer sizes are range-checked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;

/**
 * Implementation of {@link SocketConditioningConfig}.
 */
public final class SocketConditioningConfigImpl extends ConfigImpl implements SocketConditioningConfig {

    /**
     * 128 * 1024 = 131,072; the output buffer has the same default.
     */
    private int inputBufferSize = 128 * 1024;

    private int outputBufferSize = 128 * 1024;

    private boolean keepAlive = true;

    private boolean noDelay = true;

    private boolean reuseAddress = true;

    @Override
    public int getInputBufferSize() {
        return inputBufferSize;
    }

    @Override
    public void setInputBufferSize(int inputBufferSize) throws ConfigException {
        failIfLocked();
        // The minimum is 1024, so a value such as 512 is rejected rather than rounded up; the
        // output buffer size follows the same rule.
        this.inputBufferSize = checkRange("Input buffer size", inputBufferSize, 1024, Integer.MAX_VALUE);
    }

    @Override
    public int getOutputBufferSize() {
        return outputBufferSize;
    }

    @Override
    public void setOutputBufferSize(int outputBufferSize) throws ConfigException {
        failIfLocked();
        this.outputBufferSize = checkRange("Output buffer size", outputBufferSize, 1024, Integer.MAX_VALUE);
    }

    @Override
    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws ConfigException {
        failIfLocked();
        this.keepAlive = keepAlive;
    }

    @Override
    public boolean isNoDelay() {
        return noDelay;
    }

    @Override
    public void setNoDelay(boolean noDelay) throws ConfigException {
        failIfLocked();
        this.noDelay = noDelay;
    }

    @Override
    public boolean isReuseAddress() {
        return reuseAddress;
    }

    @Override
    public void setReuseAddress(boolean reuseAddress) throws ConfigException {
        failIfLocked();
        this.reuseAddress = reuseAddress;
    }
}
