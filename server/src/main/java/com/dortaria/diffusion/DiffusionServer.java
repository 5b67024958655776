package com.dortaria.diffusion;

import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;

/**
 * Starts a standalone server from its home directory: the configuration files in {@code etc},
 * the licence file {@code etc/licence.lic} and extension libraries in {@code ext}.
 */
public final class DiffusionServer {

    /**
     * The home directory used when no argument names one.
     */
    public static final String DEFAULT_HOME = ".";

    /**
     * The system property that names the home directory to the logging configuration, whose
     * files lie under it.
     */
    public static final String HOME_PROPERTY = "diffusion.home";

    private static final Logger LOG = I18nLogger.getLogger(DiffusionServer.class);

    private DiffusionServer() {
    }

    /**
     * Starts the server. The JVM system properties are the bootstrap properties, which the
     * configuration files can refer to as {@code ${name}}. If the server fails to start, the
     * reason is logged and the process exits with {@link ExitStatus#FAILED_TO_START}.
     *
     * @param args the home directory, {@value #DEFAULT_HOME} if absent
     */
    public static void main(String[] args) {
        final Path home = Path.of(args.length > 0 ? args[0] : DEFAULT_HOME);
        configureLogging(home);
        final ExitManager exitManager = new StandaloneExitManager(new RuntimeProxy());
        try {
            new DiffusionController(
                new BootstrapConfig(home, System.getProperties()),
                ServerMode.STANDALONE,
                exitManager,
                Map.of())
                .start();
        }
        catch (DiffusionLicenceException e) {
            LOG.error("The licence check failed, the server cannot start: {}", e.getMessage());
            exitManager.exitIfStandalone(ExitStatus.FAILED_TO_START);
        }
        catch (Exception e) {
            LOG.error("The server failed to start", e);
            exitManager.exitIfStandalone(ExitStatus.FAILED_TO_START);
        }
    }

    /**
     * Names the home in {@value #HOME_PROPERTY} and configures the logging from the home's
     * {@code etc/log4j2.xml}; without that file the logging keeps its configuration.
     *
     * @param home the home directory
     */
    public static void configureLogging(Path home) {
        System.setProperty(HOME_PROPERTY, home.toAbsolutePath().toString());
        final Path configuration = home.resolve("etc").resolve("log4j2.xml");
        if (Files.isRegularFile(configuration)) {
            Configurator.reconfigure(configuration.toUri());
        }
    }
}
