/*
 * Reads connector definitions from an XML resource and copies each one onto the server
 * configuration as a new named connector. The configure entry point loads the Connectors document
 * through the loader and walks its definitions in list order. For each definition, helper methods
 * copy groups of settings onto the ConnectorConfig that the server returns: acceptance, thread
 * pools, key store, reconnect, socket conditioning, compression, start conditions and protocols.
 * Almost every setting is copied only when the XML supplies it, so absent elements leave the
 * values the server config already holds. A connector that names a validation policy file triggers
 * a second load through the same loader, and that file's policies are added to the connector one
 * at a time.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.ConnectionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Policy;
import com.dortaria.diffusion.xmlproperties.connectors.CompressionScheme;
import com.dortaria.diffusion.xmlproperties.connectors.CompressionSchemes;
import com.dortaria.diffusion.xmlproperties.connectors.ConnectorDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.connectors.KeyStoreDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.Protocols;
import com.dortaria.diffusion.xmlproperties.connectors.ProxyProtocol;
import com.dortaria.diffusion.xmlproperties.connectors.Reconnect;
import com.dortaria.diffusion.xmlproperties.connectors.SocketConditioning;
import com.dortaria.diffusion.xmlproperties.connectors.StartConditionList;

import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Load the connectors configuration and apply it to the server configuration.
 *
 */
@Immutable
final class ApplyConnectorsConfiguration implements ApplyConfiguration.Configurator {

    /**
     * Logger from the i18n wrapper; the warning in configureConnectionPolicy passes an
     * identifier-style message with an argument array rather than finished text.
     */
    private final Logger log = I18nLogger.getLogger(ApplyConnectorsConfiguration.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(XmlConfigurationLoader configurator, ServerConfigImpl server) throws ConfigException {
        Connectors connectors;
        // A missing Connectors.xml is not an error: it is logged at debug and the method returns
        // without adding any connectors. Any ConfigException from the loader still propagates.
        try {
            connectors = configurator.create(
                    Connectors.class,
                    KnownConfigurationTypes.CONNECTORS,
                    "Connectors.xml");
        }
        catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }

        // A ConfigException from one connector escapes this loop, so connectors later in the list
        // are not configured.
        for (ConnectorDefinition xmlConnector : connectors.getConnectors()) {
            configureConnector(configurator, server, xmlConnector);
        }
    }

    private void configureConnector(XmlConfigurationLoader loader, ServerConfigImpl server, ConnectorDefinition xmlConnector)
            throws ConfigException {
        // Every later step sets values on this object that the server returned for the new name.
        final ConnectorConfig config = server.addConnector(xmlConnector.getName());
        // A boxed Boolean distinguishes an absent element (null) from an explicit false, so the
        // default is kept unless the XML states a value.
        final Boolean isRequired = xmlConnector.isRequired();
        if (isRequired != null) {
            config.setRequired(isRequired);
        }

        configureConnectionAcceptance(xmlConnector, config);
        final String queueDefinition = xmlConnector.getQueueDefinition();
        if (queueDefinition != null) {
            config.setQueueDefinition(queueDefinition);
        }
        final Long systemPingFrequency = xmlConnector.getSystemPingFrequency();
        if (systemPingFrequency != null) {
            config.setSystemPingFrequency(systemPingFrequency);
        }

        // Configure the thread pool references in the connector, where defined
        configureThreadPools(xmlConnector, config);

        // The file name is stored before loading. If that file turns out to be missing,
        // configureConnectionPolicy only logs it, so the connector keeps the name but gets no
        // policies.
        final String validationPolicyFile = xmlConnector.getValidationPolicyFile();
        if (validationPolicyFile != null) {
            config.setValidationPolicyFile(validationPolicyFile);
            configureConnectionPolicy(loader, config, validationPolicyFile);
        }

        final String webServer = xmlConnector.getWebServer();
        // The null test must come first because isBlank calls s.length() and would throw
        // NullPointerException on null. A value of only whitespace, such as "  ", is treated as
        // absent.
        if (webServer != null && ! isBlank(webServer)) {
            config.setWebServer(webServer);
        }

        // ConnectorConfig is accepted where SessionConfig is declared, so a connector config is
        // also a session config.
        configureMaximumQueuedBytes(xmlConnector, config);
        configureKeyStore(config, xmlConnector);
        configureReconnect(config, xmlConnector);
        configureSocketConditioning(config, xmlConnector);

        configureCompressionSchemes(config, xmlConnector);
        configureStartConditions(config, xmlConnector);

        // Each XML protocol is matched by constant name, so its name() must equal a
        // ConnectorConfig.Protocol constant; otherwise valueOf throws an unchecked
        // IllegalArgumentException. Collecting into a set merges duplicates.
        final Protocols protocols = xmlConnector.getProtocols();
        if (protocols != null) {
            config.setProtocols(
                    protocols
                            .getProtocols()
                            .stream()
                            .map(p -> ConnectorConfig.Protocol.valueOf(p.name()))
                            .collect(Collectors.toSet()));
        }
    }

    /**
     * Returns true for the empty string, because the loop never runs, and for strings made only of
     * characters that Character.isWhitespace accepts. For example, " a " returns false at index 1.
     * A null argument throws NullPointerException.
     */
    static boolean isBlank(String s) {
        for (int i=0; i<s.length(); i++) {
            if (! Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    private static void configureStartConditions(ConnectorConfig config, ConnectorDefinition xmlConnector) throws ConfigException {
        // The conditions are collected into a list, which keeps their XML order and any
        // duplicates, unlike compression schemes and protocols, which become sets.
        StartConditionList conditions = xmlConnector.getStartConditions();
        if (conditions != null) {
            config.setStartConditions(
                    conditions
                            .getFanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds()
                            .stream()
                            .map(ApplyConnectorsConfiguration::toStartCondition)
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Fanout and remote topic view conditions carry values from the element. The three restore
     * conditions map to shared constants on ConnectorConfig.
     */
    private static ConnectorConfig.StartCondition toStartCondition(Object o) {
        if (o instanceof StartConditionList.FanoutReady) {
            StartConditionList.FanoutReady r = (StartConditionList.FanoutReady) o;
            return new ConnectorConfig.FanoutLinkReadyCondition(r.getConnection(), r.getLink());
        }
        else if (o instanceof StartConditionList.RemoteTopicViewReady) {
            StartConditionList.RemoteTopicViewReady r = (StartConditionList.RemoteTopicViewReady) o;
            return new ConnectorConfig.RemoteTopicViewReadyCondition(r.getName());
        }
        else if (o instanceof StartConditionList.ClusterConfigurationRestored) {
            return ConnectorConfig.CLUSTER_CONFIGURATION_RESTORED_CONDITION;
        }
        else if (o instanceof StartConditionList.ReplicatedTopicsRestored) {
            return ConnectorConfig.REPLICATED_TOPICS_RESTORED_CONDITION;
        }
        else {
            // With assertions enabled, an element of any other type fails here, with the object as
            // the message. With assertions disabled, any other type also maps to the
            // persisted-topics constant.
            assert o instanceof StartConditionList.PersistedTopicsRestored : o;
            return ConnectorConfig.PERSISTED_TOPICS_RESTORED_CONDITION;
        }
    }

    private static void configureCompressionSchemes(ConnectorConfig config, ConnectorDefinition xmlConnector) throws ConfigException {
        final CompressionSchemes compressionSchemes = xmlConnector.getCompressionSchemes();
        if (compressionSchemes != null) {
            config.setCompressionSchemes(
                    compressionSchemes
                            .getCompressionSchemes()
                            .stream()
                            .map(ApplyConnectorsConfiguration::parseXMLCompressionScheme)
                            .collect(Collectors.toSet()));
        }
    }

    private static SessionConfig.CompressionScheme parseXMLCompressionScheme(
        CompressionScheme xmlScheme
    ) {
        // ZLIB is the only scheme mapped. Any other constant throws IllegalArgumentException
        // carrying its name, which escapes unchecked through the stream in
        // configureCompressionSchemes.
        if (xmlScheme == CompressionScheme.ZLIB) {
            return SessionConfig.CompressionScheme.ZLIB;
        }

        throw new IllegalArgumentException(xmlScheme.name());
    }

    private static void configureMaximumQueuedBytes(ConnectorDefinition xmlConnector, SessionConfig config) throws ConfigException {
        Long maximumQueuedBytes = xmlConnector.getMaxQueuedBytes();
        if (maximumQueuedBytes != null) {
            config.setMaximumQueuedBytes(maximumQueuedBytes);
        }
    }

    /**
     * Copies backlog, host, port, proxy protocol and connection timeout, each only when present,
     * so a partial definition changes only the fields it names.
     */
    private static void configureConnectionAcceptance(ConnectorDefinition xmlConnector, ConnectorConfig config)
            throws ConfigException {
        final Integer backlog = xmlConnector.getBacklog();
        if (backlog != null) {
            config.setBacklog(backlog);
        }
        final String host = xmlConnector.getHost();
        if (host != null) {
            config.setHost(host);
        }
        final Integer port = xmlConnector.getPort();
        if (port != null) {
            config.setPort(port);
        }
        final ProxyProtocol proxyProtocol = xmlConnector.getProxyProtocol();
        if (proxyProtocol != null) {
            // The proxy protocol is converted through its string value and
            // ConnectorConfig.ProxyProtocol.fromName, not by enum identity.
            config.setProxyProtocol(ConnectorConfig.ProxyProtocol.fromName(proxyProtocol.value()));
        }
        final Long connectionTimeout = xmlConnector.getConnectionTimeout();
        if (connectionTimeout != null) {
            config.setConnectionTimeout(connectionTimeout);
        }
    }

    /**
     * Both pool names are stored as given. Nothing here checks that they name an existing
     * definition.
     */
    private static void configureThreadPools(ConnectorDefinition xmlConnector, ConnectorConfig config)
            throws ConfigException {
        final String threadPoolDefinition = xmlConnector.getThreadPoolDefinition();
        if (threadPoolDefinition != null) {
            // Set the thread pool reference in the connector
            config.setThreadPoolDefinition(threadPoolDefinition);
        }

        final String selectorThreadPoolDefinition = xmlConnector.getSelectorThreadPoolDefinition();
        if (selectorThreadPoolDefinition != null) {
            // Set the selector thread pool reference in the connector
            config.setSelectorThreadPoolDefinition(selectorThreadPoolDefinition);
        }
    }

    private static void configureKeyStore(ConnectorConfig connectorConfig, ConnectorDefinition xmlConnector)
            throws ConfigException {
        final KeyStoreDefinition xmlConfig = xmlConnector.getKeyStore();
        if (xmlConfig != null) {
            // File and password are applied to the key-store object from the connector only when
            // present.
            final KeyStoreConfig config = connectorConfig.getKeyStore();
            final String file = xmlConfig.getFile();
            if (file != null) {
                config.setFile(file);
            }
            final String password = xmlConfig.getPassword();
            if (password != null) {
                config.setPassword(password);
            }

            // Unlike file and password, the mandatory flag is set every time a key-store element
            // exists.
            config.setMandatory(xmlConfig.isMandatory());
        }
    }

    private static void configureReconnect(SessionConfig connectorConfig, ConnectorDefinition xmlConnector)
            throws ConfigException {
        final Reconnect xmlConfig = xmlConnector.getReconnect();
        if (xmlConfig != null) {
            // The XML maxDepth value becomes the maximum queue depth. Each of the three values is
            // copied only when non-null.
            final ReconnectConfig config = connectorConfig.getReconnect();
            final Long keepAlive = xmlConfig.getKeepAlive();
            if (keepAlive != null) {
                config.setKeepAlive(keepAlive);
            }
            final Integer maximumQueueDepth = xmlConfig.getMaxDepth();
            if (maximumQueueDepth != null) {
                config.setMaximumQueueDepth(maximumQueueDepth);
            }
            final Integer recoveryBufferSize = xmlConfig.getRecoveryBufferSize();
            if (recoveryBufferSize != null) {
                config.setRecoveryBufferSize(recoveryBufferSize);
            }
        }
    }

    private static void configureSocketConditioning(ConnectorConfig connectorConfig, ConnectorDefinition xmlConnector)
        throws ConfigException {
        final SocketConditioning xmlConfig = xmlConnector.getSocketConditioning();
        // Each of the five socket options is copied only when non-null, so a partly filled element
        // changes only the options it names.
        if (xmlConfig != null) {
            final SocketConditioningConfig config = connectorConfig.getSocketConditioning();
            final Integer inputBufferSize = xmlConfig.getInputBufferSize();
            if (inputBufferSize != null) {
                config.setInputBufferSize(inputBufferSize);
            }
            final Integer outputBufferSize = xmlConfig.getOutputBufferSize();
            if (outputBufferSize != null) {
                config.setOutputBufferSize(outputBufferSize);
            }
            final Boolean isKeepAlive = xmlConfig.isKeepAlive();
            if (isKeepAlive != null) {
                config.setKeepAlive(isKeepAlive);
            }
            final Boolean isNoDelay = xmlConfig.isNoDelay();
            if (isNoDelay != null) {
                config.setNoDelay(isNoDelay);
            }
            final Boolean isReuseAddress = xmlConfig.isReuseAddress();
            if (isReuseAddress != null) {
                config.setReuseAddress(isReuseAddress);
            }
        }
    }

    private void configureConnectionPolicy(
        XmlConfigurationLoader loader,
        ConnectorConfig connector,
        String fileName
    ) throws ConfigException {
        final ConnectionValidationPolicies policies;
        // A missing policy file is logged at debug and skipped. Other ConfigExceptions from the
        // loader propagate to the caller and abort configuring this connector.
        try {
            policies =
                loader.create(
                    ConnectionValidationPolicies.class,
                    KnownConfigurationTypes.CONNECTION_VALIDATION_POLICY,
                    fileName);
        }
        catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }

        // Policies are applied independently. A ConfigException from one policy becomes a warning,
        // and the remaining policies in the file are still applied. If the failure comes after
        // addConnectionValidationPolicy, the partly filled entry stays on the connector.
        for (Policy policy : policies.getPolicies()) {
            try {
                configurePolicy(connector, policy);
            }
            catch (ConfigException ex) {
                // bad policy is ignored - no exception is thrown
                if (log.isWarnEnabled()) {
                    // The arguments are the policy name, the file name and the exception, in that
                    // order.
                    log.warn("XMLPROPERTIES_UNABLE_TO_LOAD_VALIDATION_POLICY",
                            new Object[] {policy.getName(), fileName, ex});
                }
            }
        }
    }

    private static void configurePolicy(ConnectorConfig connector, Policy xmlPolicy) throws ConfigException {
        // The policy is registered under its name before any of its fields are read.
        final ConnectionValidationPolicyConfig policy = connector.addConnectionValidationPolicy(xmlPolicy.getName());
        final String policyType = xmlPolicy.getType();
        if (policyType != null) {
            // The type string is converted through ValidationPolicyConfig.Type.fromString. When
            // that yields null, the type is left unset instead of raising an error.
            final ValidationPolicyConfig.Type type = ValidationPolicyConfig.Type.fromString(policyType);
            if (type != null) {
                policy.setType(type);
            }
        }
        for (final Locale xmlLocale : xmlPolicy.getLocales()) {
            // The arguments are passed country first, then language.
            policy.addLocale(xmlLocale.getCountry(), xmlLocale.getLanguage());
        }
        final Addresses xmlAddresses = xmlPolicy.getAddresses();
        // The addresses element is optional. When present, addresses, host names and resolved
        // names are added in three separate passes, each in list order.
        if (xmlAddresses != null) {
            for (final String address : xmlAddresses.getAddresses()) {
                policy.addAddress(address);
            }
            for (final String hostName : xmlAddresses.getHostnames()) {
                policy.addHostName(hostName);
            }
            for (final String resolvedName : xmlAddresses.getResolvedNames()) {
                policy.addResolvedName(resolvedName);
            }
        }
    }
}
