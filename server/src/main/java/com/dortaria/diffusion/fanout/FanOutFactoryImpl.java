/*
 * Builds fan-out clients and links from shared server services. Each client gets its own
 * SessionFactory, derived from the shared one and set up with that client's credentials and
 * connection details. Each link gets the shared topic tree and readiness conditions. The
 * configured retry delay is used twice: for the client's restart scheduling and for the session's
 * fixed reconnection strategy.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.FixedReconnectionStrategy;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link FanOutFactory}.
 *
 */
@Immutable
final class FanOutFactoryImpl implements FanOutFactory {

    private final TopicTree theTopicTree;
    private final TopicServices theTopicServices;
    private final SessionFactory theSessionFactory;
    private final ScheduledExecutorService theExecutor;
    /**
     * Applied to every client session as its maximum message size, whatever its connection details
     * say.
     */
    private final int theMaxMessageSize;
    private final TopicRemovalContext theTopicRemovalContext;
    private final ReadinessConditions readinessConditions;

    /**
     * Constructor.
     */
    FanOutFactoryImpl(
        TopicTree topicTree,
        TopicServices topicServices,
        SessionFactory sessionFactory,
        ScheduledExecutorService executor,
        TopicRemovalContext topicRemovalContext,
        int maxMessageSize,
        ReadinessConditions readinessConditions) {
        theTopicTree = topicTree;
        theTopicServices = topicServices;
        theSessionFactory = sessionFactory;
        theExecutor = executor;
        theTopicRemovalContext = topicRemovalContext;
        theMaxMessageSize = maxMessageSize;
        this.readinessConditions = readinessConditions;
    }

    @Override
    public FanOutClient createClient(
            String name,
            String url,
            String principal,
            String password,
            FanOutClientConnectionDetails connectionDetails) {
        // The retry delay from the connection details is passed to the client as its restart delay
        // in milliseconds.
        return new FanOutClientImpl(
            name, url, createSessionFactory(principal, password, connectionDetails), theTopicServices,
            connectionDetails.getRetryDelay(), theExecutor, theTopicTree, theTopicRemovalContext);
    }

    private SessionFactory createSessionFactory(
            String principal,
            String password,
            FanOutClientConnectionDetails connectionDetails) {
        // Each configuration call's result is reassigned, so later settings build on earlier ones.
        SessionFactory sessionFactory = theSessionFactory;
        // An empty principal leaves the shared factory's principal as it is; a null password
        // leaves its password as it is.
        if (!"".equals(principal)) {
            sessionFactory = sessionFactory.principal(principal);
        }

        if (password != null) {
            sessionFactory = sessionFactory.password(password);
        }

        final int reconnectTimeout = connectionDetails.getReconnectTimeout();
        // Timeouts, buffer sizes and queue size always come from the connection details, even when
        // the reconnect timeout is zero.
        sessionFactory = sessionFactory
            .reconnectionTimeout(reconnectTimeout)
            .connectionTimeout(connectionDetails.getConnectionTimeout())
            .writeTimeout(connectionDetails.getWriteTimeout())
            .inputBufferSize(connectionDetails.getInputBufferSize())
            .outputBufferSize(connectionDetails.getOutputBufferSize())
            .maximumQueueSize(connectionDetails.getMaximumQueueSize())
            .maximumMessageSize(theMaxMessageSize);

        // Session-level reconnection is set up only for a positive reconnect timeout. For example,
        // with 0 no fixed strategy or recovery buffer is configured, so losing the connection
        // leads to the client's own close-and-restart path.
        if (reconnectTimeout > 0) {
            sessionFactory = sessionFactory
                .reconnectionStrategy(new FixedReconnectionStrategy(theExecutor, connectionDetails.getRetryDelay()))
                .recoveryBufferSize(connectionDetails.getRecoveryBufferSize());
        }

        return sessionFactory;
    }

    @Override
    public FanOutLink createLink(
            String name,
            FanOutClient client,
            InternalTopicSelector selector) {
        // Links share the factory's topic tree and readiness conditions; the client passed in
        // receives the link's topic additions and removals.
        return new FanOutLinkImpl(name, client, selector, theTopicTree, readinessConditions);
    }

}
