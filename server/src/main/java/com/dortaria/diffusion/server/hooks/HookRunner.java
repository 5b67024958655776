package com.dortaria.diffusion.server.hooks;

import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the configured startup hook when the server starts and the shutdown
 * hook when it stops. A hook is an application class implementing
 * {@link Runnable}.
 */
@ThreadSafe
public final class HookRunner implements Startable {

    private static final Logger LOG = LoggerFactory.getLogger(HookRunner.class);

    private final HooksConfig config;
    private final ApplicationContainer applicationContainer;

    /**
     * Constructor.
     *
     * @param config the hooks configuration
     * @param applicationContainer instantiates application classes
     */
    public HookRunner(HooksConfig config, ApplicationContainer applicationContainer) {
        this.config = config;
        this.applicationContainer = applicationContainer;
    }

    @Override
    public void start() {
        run("startup", config.getStartupHook());
    }

    @Override
    public void stop() {
        run("shutdown", config.getShutdownHook());
    }

    private void run(String kind, String className) {
        if (className == null || className.isEmpty()) {
            return;
        }
        try {
            LOG.info("Running {} hook {}", kind, className);
            applicationContainer.instantiate(Runnable.class, className).run();
        }
        catch (InstantiateInstanceException | RuntimeException ex) {
            LOG.error("The {} hook {} failed", kind, className, ex);
        }
    }
}
