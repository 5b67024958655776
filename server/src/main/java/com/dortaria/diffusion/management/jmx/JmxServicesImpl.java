/*
 * Answers a JMX fetch by serialising the MBeans that match the request's object names and storing
 * the bytes in a response keyed by this server's configured name. A failure during serialisation
 * is stored under the same key as an error reason instead of failing the future. The returned
 * future is therefore always already complete, and the session argument is not used.
 */
package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.management.MalformedObjectNameException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link JmxServices}
 */
@ThreadSafe
public class JmxServicesImpl implements JmxServices {

    private static final Logger LOG =
            I18nLogger.getLogger(JmxServicesImpl.class);

    private final ServerConfig serverConfig;

    private final JmxToCborSerialiser jmxSerialisationUtil;

    public JmxServicesImpl(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        // The public constructor builds its own serialiser from the same configuration, while the
        // package-private one below accepts a ready-made serialiser.
        jmxSerialisationUtil = new JmxToCborSerialiser(serverConfig);
    }

    JmxServicesImpl(ServerConfig serverConfig, JmxToCborSerialiser jmxSerialisationUtil) {
        this.serverConfig = serverConfig;
        this.jmxSerialisationUtil = jmxSerialisationUtil;
    }

    @Override
    public CompletableFuture<JmxFetchResponse> fetchJmxValues(Object session, JmxFetchRequest command) {
        JmxFetchResponse response = new JmxFetchResponse();
        String serverName = serverConfig.getServerName();
        try {
            // The whole set of object names from the request is serialised in one call, so one
            // failure replaces the result for every name.
            IBytes ibytes = jmxSerialisationUtil.serialiseJmxBeans(command.getObjectNames());
            response.put(serverName, ibytes);
        } catch (MalformedObjectNameException e) {
            // A malformed object name is treated as bad input and is mapped to INVALID_DATA
            // without logging, whereas an IOException is also reported as INVALID_DATA but logged
            // as an unexpected error.
            response.put(serverName, ErrorReason.INVALID_DATA);
        } catch (IOException e) {
            response.put(serverName, ErrorReason.INVALID_DATA);
            LOG.error(
                    "UNEXPECTED_ERROR",
                    "Fatal error serialising MBeans matching " + command,
                    e);
        }
        return CompletableFuture.completedFuture(response);
    }
}
