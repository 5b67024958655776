package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The definition of a remote server of any type. The properties that do not
 * apply to its type are empty.
 */
@Immutable
public final class RemoteServerDefinition implements
    RemoteServers.SecondaryInitiator,
    RemoteServers.SecondaryAcceptor,
    RemoteServers.PrimaryInitiator {

    private final String name;
    private final Type type;
    private final String principal;
    private final Credentials credentials;
    private final Map<ConnectionOption, String> connectionOptions;
    private final String missingTopicNotificationFilter;
    private final String url;
    private final String primaryHostName;
    private final List<String> urls;
    private final int retryDelay;
    private final String connector;

    /**
     * Constructor.
     *
     * @param name the name
     * @param type the type
     * @param principal the principal a secondary server connects as
     * @param credentials the credentials a secondary server connects with
     * @param connectionOptions the connection options of a secondary server
     * @param missingTopicNotificationFilter the filter of missing topic notifications, or {@code null}
     * @param url the URL a secondary initiator connects to
     * @param primaryHostName the host name a secondary acceptor expects the primary to have
     * @param urls the URLs a primary initiator connects to
     * @param retryDelay the retry delay of a primary initiator, in milliseconds
     * @param connector the connector of a primary initiator
     */
    public RemoteServerDefinition(
        String name,
        Type type,
        String principal,
        Credentials credentials,
        Map<ConnectionOption, String> connectionOptions,
        String missingTopicNotificationFilter,
        String url,
        String primaryHostName,
        List<String> urls,
        int retryDelay,
        String connector) {
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
        this.principal = principal == null ? "" : principal;
        this.credentials = credentials;
        this.connectionOptions = Collections.unmodifiableMap(new LinkedHashMap<>(connectionOptions));
        this.missingTopicNotificationFilter = missingTopicNotificationFilter;
        this.url = url == null ? "" : url;
        this.primaryHostName = primaryHostName == null ? "" : primaryHostName;
        this.urls = List.copyOf(urls);
        this.retryDelay = retryDelay;
        this.connector = connector == null ? "" : connector;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public Map<ConnectionOption, String> getConnectionOptions() {
        return connectionOptions;
    }

    @Override
    public String getMissingTopicNotificationFilter() {
        return missingTopicNotificationFilter;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPrimaryHostName() {
        return primaryHostName;
    }

    @Override
    public List<String> getUrls() {
        return urls;
    }

    @Override
    public int getRetryDelay() {
        return retryDelay;
    }

    /**
     * @return the connector whose threads a primary initiator uses
     */
    public String getConnector() {
        return connector;
    }

    /**
     * @param options connection options
     * @return this definition with the options replaced
     */
    public RemoteServerDefinition withOptions(Map<ConnectionOption, String> options) {
        return new RemoteServerDefinition(
            name, type, principal, credentials, options, missingTopicNotificationFilter,
            url, primaryHostName, urls, retryDelay, connector);
    }

    /**
     * @return this definition without its credentials, as it is shown to clients
     */
    public RemoteServerDefinition withoutCredentials() {
        return new RemoteServerDefinition(
            name, type, principal, null, connectionOptions, missingTopicNotificationFilter,
            url, primaryHostName, urls, retryDelay, connector);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoteServerDefinition)) {
            return false;
        }
        final RemoteServerDefinition other = (RemoteServerDefinition) o;
        return name.equals(other.name) &&
            type == other.type &&
            principal.equals(other.principal) &&
            Objects.equals(credentials, other.credentials) &&
            connectionOptions.equals(other.connectionOptions) &&
            Objects.equals(missingTopicNotificationFilter, other.missingTopicNotificationFilter) &&
            url.equals(other.url) &&
            primaryHostName.equals(other.primaryHostName) &&
            urls.equals(other.urls) &&
            retryDelay == other.retryDelay &&
            connector.equals(other.connector);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, principal, credentials, connectionOptions, url, urls, retryDelay);
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
