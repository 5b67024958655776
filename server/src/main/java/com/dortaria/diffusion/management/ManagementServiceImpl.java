/*
 * Manages the server's JMX presence. start opens a remote JMX service only when management is
 * enabled. A port that cannot be bound is logged as a warning; other errors abort startup. stop
 * closes that service and unregisters every platform MBean carrying this server's key. register
 * and unregister build ObjectNames from the domain, the quoted server name, the type, an optional
 * quoted name and extra properties. Both keep the Prometheus export list in step with the platform
 * MBean server.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.metrics.MBeanExports;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.utils.Exceptions;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.server.ExportException;
import java.util.List;
import java.util.Objects;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link ManagementService}.
 * <p>
 * Provides remote access to exposed MBeans.
 */
@ThreadSafe
public final class ManagementServiceImpl implements ManagementService, Startable {

    private static final Logger LOG = I18nLogger.getLogger(ManagementServiceImpl.class);

    private static final String JMX_DOMAIN = "com.dortaria.diffusion";
    private final ManagementConfig configuration;
    private final AuthenticationManager authenticationManager;
    private final Authorisation authorisation;
    private final BootstrapConfig bootstrapConfig;
    private final String prefix;
    private final MBeanExports mBeanExports;
    /**
     * Volatile so that stop sees what start wrote from another thread. The value is null before
     * start, when management is disabled, or after a failed bind.
     */
    private volatile Closeable remoteJMXService;

    /**
     * Constructor.
     *
     * @param configuration management configuration.
     * @param authenticationManager the authentication manager
     * @param authorisation  the authorisation strategy
     * @param serverConfig the server configuration
     * @param bootstrapConfig the bootstrap config
     * @param mBeanExports MBean exports
     */
    public ManagementServiceImpl(
        ManagementConfig configuration,
        AuthenticationManager authenticationManager,
        Authorisation authorisation,
        ServerConfig serverConfig,
        BootstrapConfig bootstrapConfig,
        MBeanExports mBeanExports) {
        this.configuration = configuration;
        this.authenticationManager = authenticationManager;
        this.authorisation = authorisation;
        this.bootstrapConfig = bootstrapConfig;
        // The server name is quoted so that any characters are allowed in it. For example, the
        // name alpha gives com.dortaria.diffusion:server="alpha".
        this.prefix = JMX_DOMAIN + ":server=" + ObjectName.quote(serverConfig.getServerName());
        this.mBeanExports = mBeanExports;
    }

    @Override
    public void start() {
        if (configuration.isEnabled()) {
            try {
                remoteJMXService = new RemoteJMXService(
                    configuration,
                    authenticationManager,
                    authorisation,
                    bootstrapConfig);
            }
            catch (ExportException ee) {
                // ExportException is an IOException, so it must be caught first. A failed RMI
                // export only logs and leaves the field unchanged.
                if (LOG.isWarnEnabled()) {
                    LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_BIND", "Management", configuration.getRegistryPort());
                }
            }
            catch (IOException ioe) {
                // Only bind failures are tolerated. Any other I/O error aborts start.
                if(! Exceptions.isBindException(ioe)) {
                    throw new IllegalStateException(ioe);
                }

                if (LOG.isWarnEnabled()) {
                    LOG.warn("COMMS_CONNECTOR_UNABLE_TO_START_BIND", "Management", configuration.getRegistryPort());
                }
            }
            catch (SecurityException | JMException e) {
                throw new IllegalStateException(e);
            }
        }
        else {
            // Cleared so that a stop after a disabled start closes nothing.
            remoteJMXService = null;
            LOG.info("MANAGEMENT_SERVICE_DISABLED");
        }
    }

    @Override
    public void stop() {
        // Close the remote JMX service
        if (remoteJMXService != null) {
            try {
                remoteJMXService.close();
            }
            catch (IOException e) {
                // A close failure is logged and unregistration still goes ahead.
                LOG.error("MANAGEMENT_SERVICE_SHUTDOWN_ERROR", e);
            }
        }

        // Unregister everything registered
        for (ObjectInstance instance : ManagementFactory.getPlatformMBeanServer()
            .queryMBeans(allObjectsWildcard(), null)) {
            // Goes through unregister so the matching Prometheus exports are dropped too. Beans
            // under this prefix registered by other code are removed as well.
            unregister(instance.getObjectName());
        }
    }

    @Override
    public <T> void register(
        T mBeanImplementation,
        Class<T> mBeanInterface,
        String type,
        String name,
        List<Pair<String, String>> additionalProperties) {

        // type is required; name may be null, in which case the name key is left out.
        final ObjectName objectName = objectName(Objects.requireNonNull(type), name, additionalProperties);
        LOG.debug("Registering {}", objectName);

        // Is there a corresponding Prometheus MBean?
        if (mBeanImplementation instanceof PrometheusMBean) {
            // Recorded under the same ObjectName that unregister later uses to remove the export.
            mBeanExports.addMBean((PrometheusMBean)mBeanImplementation, objectName, name, additionalProperties);
        }

        AnnotatedStandardMBean mBean = new AnnotatedStandardMBean(mBeanImplementation, mBeanInterface);
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(mBean, objectName);
        }
        catch (InstanceAlreadyExistsException e) {
            // An existing bean with the same name is replaced by unregistering and re-registering.
            // A failure in either step is logged and not thrown, so register never passes a
            // JMException to its caller.
            LOG.warn("JMX_MBEAN_REPLACED", objectName);
            try {
                ManagementFactory
                    .getPlatformMBeanServer()
                    .unregisterMBean(objectName);
                ManagementFactory
                    .getPlatformMBeanServer()
                    .registerMBean(mBean, objectName);
            }
            catch (JMException ex) {
                LOG.error("JMX_REGISTRATION_FAILURE", mBeanImplementation, objectName, ex);
            }
        }
        catch (JMException e) {
            LOG.error("JMX_REGISTRATION_FAILURE", mBeanImplementation, objectName, e);
        }
    }

    private ObjectName objectName(String type, String name, List<Pair<String, String>> additionalProperties) {
        StringBuilder sb = new StringBuilder(128);
        // For example, type Sessions, name a b and property (k, v) give
        // com.dortaria.diffusion:server="alpha",type=Sessions,name="a b",k=v. The type and
        // property values are not quoted, so they must already be legal ObjectName values.
        sb.append(prefix).append(",type=").append(type);
        if (name != null) {
            sb.append(",name=").append(ObjectName.quote(name));
        }
        additionalProperties.forEach(p -> sb.append(',').append(p.getFirst()).append('=').append(p.getSecond()));
        try {
            return new ObjectName(sb.toString());
        }
        catch (MalformedObjectNameException e) {
            // Failure to create an ObjectName means we screwed up
            throw new AssertionError(e);
        }
    }

    @Override
    public void unregister(String type, String name, List<Pair<String, String>> additionalProperties) {
        unregister(objectName(Objects.requireNonNull(type), name, additionalProperties));
    }

    private void unregister(ObjectName objectName) {
        LOG.debug("Unregistering {}", objectName);

        // Remove any corresponding Prometheus MBean export
        mBeanExports.removeMBean(objectName);

        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        }
        catch (MBeanRegistrationException | InstanceNotFoundException e) {
            // A name that is not registered only logs at debug level, so unregistering twice, or
            // during stop, does not throw.
            LOG.debug("Unable to unregister MBean {}", objectName, e);
        }
    }

    /**
     * Package-visible so that stop can build the same pattern used for the query.
     */
    ObjectName allObjectsWildcard() {
        try {
            // For example, com.dortaria.diffusion:server="alpha",* matches every bean
            // carrying this server key, whatever its other properties.
            return new ObjectName(prefix + ",*");
        }
        catch (MalformedObjectNameException e) {
            // Failure to create an ObjectName means we screwed up
            throw new AssertionError(e);
        }
    }
}
