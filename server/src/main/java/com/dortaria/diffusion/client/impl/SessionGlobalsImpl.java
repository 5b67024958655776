package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.Diffusion;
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
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * The client API globals of a server process.
 * <p>
 * The value types of the API (data types, topic specifications, session ids, roles, escaping,
 * credentials and topic selectors) are served from the server's own implementations. The server
 * holds no embedded client library, so the features that open or configure client sessions
 * (session factory, proxy authentication, builders for branch mappings, metric collectors, remote
 * servers and session event parameters, and update constraints) throw
 * {@link UnsupportedOperationException}.
 */
@ThreadSafe
public final class SessionGlobalsImpl implements Diffusion.Implementation {

    private static final Credentials.Factory CREDENTIALS_FACTORY = new Credentials.Factory() {
    };

    private static final TopicSelectors TOPIC_SELECTORS = new TopicSelectors() {
    };

    private final DataTypes theDataTypes;

    private SessionGlobalsImpl(
        MutablePicoContainer container,
        Consumer<MutablePicoContainer> sessionContainerConfigurer) {
        Objects.requireNonNull(sessionContainerConfigurer);
        final DataTypes registered = container.getComponent(DataTypes.class);
        theDataTypes = registered != null ? registered : new DataTypesImpl();
    }

    /**
     * Creates the globals for a server.
     *
     * @param container the server's container, which supplies server components such as
     *        {@link DataTypes}
     * @param sessionContainerConfigurer adds the server's components to the container of each
     *        session opened within the server; the server opens none, so it is only checked
     * @return the globals
     */
    public static SessionGlobalsImpl createServerSessionGlobals(
        MutablePicoContainer container,
        Consumer<MutablePicoContainer> sessionContainerConfigurer) {
        return new SessionGlobalsImpl(container, sessionContainerConfigurer);
    }

    @Override
    public SessionFactory getSessionFactory() {
        throw unsupported("Sessions");
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        return CREDENTIALS_FACTORY;
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        return TOPIC_SELECTORS;
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        throw unsupported("Proxy authentication");
    }

    @Override
    public DataTypes getDataTypes() {
        return theDataTypes;
    }

    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        return new TopicSpecificationImpl(Objects.requireNonNull(topicType));
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        throw unsupported("Update constraints");
    }

    @Override
    public Set<String> stringToRoles(String roles) {
        return PropertyUtils.stringToSet(roles);
    }

    @Override
    public String rolesToString(Set<String> roles) {
        return PropertyUtils.setToString(roles);
    }

    @Override
    public String escape(String string) {
        // Backslashes and both kinds of quote are escaped with a backslash, so the result may be
        // quoted in a session filter or a session property list.
        final StringBuilder sb = new StringBuilder(string.length() + 8);
        for (int i = 0; i < string.length(); i++) {
            final char c = string.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        throw unsupported("Branch mapping table builders");
    }

    @Override
    public Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        throw unsupported("Session metric collector builders");
    }

    @Override
    public Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        throw unsupported("Topic metric collector builders");
    }

    @Override
    public <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(
        Class<B> builderInterface) {
        throw unsupported("Remote server builders");
    }

    @Override
    public ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        throw unsupported("Session event parameters builders");
    }

    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        return SessionIdImpl.parseString(sessionIdAsString);
    }

    private static UnsupportedOperationException unsupported(String feature) {
        return new UnsupportedOperationException(
            feature + " of the client API are not available within the server");
    }
}
