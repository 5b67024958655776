package com.dortaria.diffusion.statistics;

import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * A request for the Prometheus metrics of one server or of every server in
 * the cluster, filtered by metric name.
 */
@Immutable
public final class SerializableMetricsRequest {

    /**
     * The servers a request is for.
     */
    public enum RequestType {
        /** The server that receives the request. */
        CURRENT_SERVER,
        /** The server that the request names. */
        NAMED_SERVER,
        /** Every server in the cluster. */
        ALL_SERVERS
    }

    private final Set<String> filters;
    private final Pattern patternFilter;
    private final String server;
    private final RequestType requestType;

    /**
     * Constructor.
     *
     * @param filters the names of the metrics wanted; empty for all
     * @param patternFilter a pattern the names of the metrics wanted match,
     *        or null; it wins over the names
     * @param server the name of the server, for a {@link RequestType#NAMED_SERVER}
     *        request, else null
     * @param requestType the servers the request is for
     */
    public SerializableMetricsRequest(
        Set<String> filters,
        Pattern patternFilter,
        String server,
        RequestType requestType) {
        this.filters = filters;
        this.patternFilter = patternFilter;
        this.server = server;
        this.requestType = requestType;
    }

    /**
     * @return the names of the metrics wanted; empty for all
     */
    public Set<String> getFilters() {
        return filters;
    }

    /**
     * @return the pattern the names of the metrics wanted match, or null
     */
    public Pattern getPatternFilter() {
        return patternFilter;
    }

    /**
     * @return the name of the server, or null
     */
    public String getServer() {
        return server;
    }

    /**
     * @return the servers the request is for
     */
    public RequestType requestType() {
        return requestType;
    }

    @Override
    public String toString() {
        return "SerializableMetricsRequest[" + requestType + ", " + server + ", " + filters + ", " +
            patternFilter + "]";
    }
}
