package com.dortaria.diffusion.usage.manager;

import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Starts a {@link UsageManager} with the server and shuts it down with it.
 */
@Immutable
public final class UsageManagerStarter implements Startable {

    private final UsageManager usageManager;

    /**
     * Constructor.
     *
     * @param usageManager the manager
     */
    public UsageManagerStarter(UsageManager usageManager) {
        this.usageManager = Objects.requireNonNull(usageManager);
    }

    @Override
    public void start() {
        usageManager.startUp();
    }

    @Override
    public void stop() {
        usageManager.shutdown();
    }
}
