package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.FanOutLinkConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link FanOutManager}.
 */
@Immutable
public final class FanOutManagerImpl implements FanOutManager, Startable {

    private static final Logger LOG = I18nLogger.getLogger(FanOutManagerImpl.class);

    /**
     * Server config.
     */
    private final ServerConfig theServerConfig;

    /**
     * Fan out factory.
     */
    private final FanOutFactory theFanOutFactory;

    /**
     * Selector parser.
     */
    private final ServerTopicSelectorParser theTopicSelectorParser;

    /**
     * Executor service.
     */
    private final ScheduledExecutorService theExecutorService;

    /**
     * Collecting missing topic notifiers.
     */
    private final FanOutMissingTopicNotifiers theMissingTopicNotifiers;

    /**
     * The clients defined by configuration.
     */
    private final Collection<FanOutClient> theClients;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     * @param serverThreadPools the server thread pools
     * @param topicTree the topic tree
     * @param topicServices topic services
     * @param topicSelectorParser the topic selector parser
     * @param sessionFactory the session factory
     * @param topicRemovalContext the removal context for topics
     * @param readinessConditions the readiness conditions
     * @param licence query interface to licence
     *
     * @throws ConfigException When the config has issues
     */
    public FanOutManagerImpl(
            ServerConfig serverConfig,
            ServerThreadPools serverThreadPools,
            TopicTree topicTree,
            TopicServices topicServices,
            ServerTopicSelectorParser topicSelectorParser,
            ExtendedSessionFactory sessionFactory,
            TopicRemovalContext topicRemovalContext,
            ReadinessConditions readinessConditions,
            LicenceQuery licence
    ) throws ConfigException {

        this(
                serverConfig,
                serverThreadPools,
                new FanOutFactoryImpl(
                        topicTree,
                        topicServices,
                        sessionFactory.requestedConnectionType(InternalConnectionType.WEBSOCKET_FANOUT_CLIENT),
                        serverThreadPools.getBackgroundThreadPool(),
                        topicRemovalContext,
                        serverConfig.getMaximumMessageSize(),
                        readinessConditions),
                topicSelectorParser,
                licence);
    }

    FanOutManagerImpl(
            ServerConfig serverConfig,
            ServerThreadPools serverThreadPools,
            FanOutFactory fanOutFactory,
            ServerTopicSelectorParser topicSelectorParser,
            LicenceQuery licence
    ) throws ConfigException {

        theServerConfig = serverConfig;
        theFanOutFactory = fanOutFactory;
        theTopicSelectorParser = topicSelectorParser;
        theExecutorService = serverThreadPools.getBackgroundThreadPool();
        theClients = load(serverConfig.getFanOut(), licence);
        theMissingTopicNotifiers = new FanOutMissingTopicNotifiersImpl(theClients);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        FanOutConfig config = theServerConfig.getFanOut();
        // Only start if we have some connection configuration.
        if (!config.getConnections().isEmpty()) {
            // Start the clients on a background thread.
            theExecutorService.submit(this::startClients);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
    }

    /**
     * Load the fan out clients from the static configuration.
     *
     * @param config Fan out configuration
     * @param licence query interface to licence
     *
     * @return the loaded clients
     *
     * @throws ConfigException When the config has issues
     */
    private Collection<FanOutClient> load(FanOutConfig config, LicenceQuery licence) throws ConfigException {
        // Check the license.
        List<FanOutConnectionConfig> connections = config.getConnections();
        if (!connections.isEmpty()) {
            if (!licence.isLicensed(LicenceQuery.ProductFeature.REMOTE_CONNECTIONS)) {
                LOG.error("LICENCE_NOT_LICENSED_FOR_FEATURE", LicenceQuery.ProductFeature.REMOTE_CONNECTIONS);
                return Collections.emptyList();
            }
            final Map<String, FanOutClient> clients = new HashMap<>();
            // Create all the fan out instances required by the configuration.
            for (FanOutConnectionConfig connectionConfig : connections) {
                final String name = connectionConfig.getName();
                final FanOutClient client = theFanOutFactory.createClient(
                        name,
                        connectionConfig.getUrl(),
                        connectionConfig.getPrincipal(),
                        connectionConfig.getPassword(),
                        new FanOutClientConnectionDetailsImpl(connectionConfig)
                );
                loadLinks(client, connectionConfig, clients.values());
                clients.put(name, client);
            }
            return clients.values();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Load all the links for the connection.
     *
     * @param client The fan out client
     * @param config The connection config
     * @param otherClients Clients declared earlier in configuration
     *
     * @throws ConfigException When the config has issues
     */
    private void loadLinks(
            FanOutClient client,
            FanOutConnectionConfig config,
            Collection<FanOutClient> otherClients) throws ConfigException {

        for (FanOutLinkConfig linkConfig : config.getLinks()) {
            final String linkName = linkConfig.getName();
            final String selectorString = linkConfig.getSelector();
            final InternalTopicSelector selector;
            try {
                selector = theTopicSelectorParser.parse(selectorString);
            } catch (IllegalArgumentException ex) {
                throw new ConfigException(
                        "Invalid link selector " +
                        selectorString +
                        " for fan out connection " +
                        config.getName() +
                        " link '" +
                        linkName +
                        "'");
            }

            // Check the new link does not clash with any existing link.
            checkForLinkClashes(client, selector, otherClients);

            // Add the link.
            client.addLink(theFanOutFactory.createLink(linkName, client, selector));
        }
    }

    /**
     * Check that the selector of a new link does not clash with the selector of any existing link.
     *
     * @param newClient The client for which we are checking links
     * @param selector The selector for the link under test
     * @param otherClients Other clients declared in configuration
     *
     * @throws ConfigException When the config has issues
     */
    private static void checkForLinkClashes(
            FanOutClient newClient,
            InternalTopicSelector selector,
            Collection<FanOutClient> otherClients) throws ConfigException {

        // Check against the links already added to this client.
        for (FanOutLink link : newClient.getLinks()) {
            if (selectorClash(selector, link.getSelector())) {
                throw new ConfigException(
                        "Fan out connection '" +
                        newClient +
                        "' has clashing links '" +
                        selector +
                        "' and '" +
                        link.getSelector() +
                        "'");
            }
        }

        // Check against all links of the clients declared earlier.
        for (FanOutClient client : otherClients) {
            for (FanOutLink link : client.getLinks()) {
                if (selectorClash(selector, link.getSelector())) {
                    throw new ConfigException(
                            "Fan out connection '" +
                            newClient +
                            "' has clashing link '" +
                            selector +
                            "' with '" +
                            client +
                            "' selection of '" +
                            link.getSelector() +
                            "'");
                }
            }
        }

    }

    /**
     * Start all {@link FanOutClient} objects.
     */
    @Override
    public void startClients() {
        theClients.forEach(FanOutClient::start);
        LOG.info("FANOUT_STARTED");
    }

    @Override
    public List<MissingTopicNotifier> missingTopicNotifiersFor(
            SessionId origin,
            InternalTopicSelector selector,
            List<? extends Topic> selectedTopics) {
        return theMissingTopicNotifiers.missingTopicNotifiersFor(origin, selector, selectedTopics);
    }

    @Override
    public boolean hasRegisteredMissingTopicNotifiers(SessionId origin, InternalTopicSelector selector) {
        return theMissingTopicNotifiers.hasRegisteredMissingTopicNotifiers(origin, selector);
    }

    /**
     * Force close all clients.
     */
    void forceCloseClients() {
        for (FanOutClient client : theClients) {
            ((FanOutClientImpl) client).forceClose();
        }
    }

    /**
     * Test if the two selectors could possibly select the same topics.
     * <p>
     * Two selectors clash if some component selector of one has a path prefix that is equal to, a parent of,
     * or a child of the path prefix of some component selector of the other.
     *
     * @param s1 said first selector
     * @param s2 the other selector
     * @return {@code true} if the selectors might select the same topics
     */
    static boolean selectorClash(
            InternalTopicSelector s1,
            InternalTopicSelector s2) {

        // For each of the component selectors.
        return s1.someComponentSelectorMatches(c1 -> {
            String p1 = c1.getPathPrefix();
            return s2.someComponentSelectorMatches(c2 -> {
                String p2 = c2.getPathPrefix();
                /* checks:
                * if prefix equal then selectors clash. If prefix not equal then:
                *    if one prefix has the other left in its parent chain (i.e. one contains the other) then we
                *    have a clash.
                * */
                return p1.equals(p2) || ServerTopicPathUtilities.isParentOf(p1, p2)
                        || ServerTopicPathUtilities.isParentOf(p2, p1);
            });
        });
    }
}
