package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Set;

/**
 * The entry point of the client API.
 */
public interface Diffusion {

    /**
     * What the entry point delegates to. A process has one, set through
     * {@link com.dortaria.diffusion.client.impl.SessionGlobals}.
     */
    interface Implementation {

        /**
         * @return the session factory
         */
        SessionFactory getSessionFactory();

        /**
         * @return the credentials factory
         */
        Credentials.Factory getCredentialsFactory();

        /**
         * @return the topic selector parser
         */
        TopicSelectors getTopicSelectors();

        /**
         * @return the proxy authentication factory
         */
        ProxyAuthenticationFactory getProxyAuthenticationFactory();

        /**
         * @return the data types
         */
        DataTypes getDataTypes();

        /**
         * @param topicType a topic type
         * @return a specification of the type with no properties
         */
        TopicSpecification newTopicSpecification(TopicType topicType);

        /**
         * @return the update constraint factory
         */
        UpdateConstraint.Factory updateConstraints();

        /**
         * @param roles roles in their string form
         * @return the roles
         */
        Set<String> stringToRoles(String roles);

        /**
         * @param roles roles
         * @return their string form
         */
        String rolesToString(Set<String> roles);

        /**
         * @param string a string
         * @return the string escaped for use in a session filter
         */
        String escape(String string);

        /**
         * @return a new branch mapping table builder
         */
        SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder();

        /**
         * @return a new session metric collector builder
         */
        Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder();

        /**
         * @return a new topic metric collector builder
         */
        Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder();

        /**
         * @param builderInterface the interface of the builder
         * @param <B> the builder type
         * @return a new remote server builder
         * @throws IllegalArgumentException if the interface is not a remote server builder
         */
        <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(
            Class<B> builderInterface) throws IllegalArgumentException;

        /**
         * @return a new session event parameters builder
         */
        ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder();

        /**
         * @param sessionIdAsString the string form of a session id
         * @return the session id
         * @throws IllegalArgumentException if the string is not a session id
         */
        SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException;
    }
}
