package com.dortaria.diffusion.clients.properties.listeners;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * Session Events stream options.
 *
 */
@Immutable
public final class SessionEventListenerContext {

    private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

    private final boolean thisIsClusterAware;
    private final String theFilterString;
    private final Query<SessionProperties> theSessionQuery;
    private final Set<String> theProperties;
    private final long theSessionStartTime;
    /**
     * Used only by filterPropertyMap. "*F" admits every fixed property and "*U" every user
     * property; any other entry admits that exact name. With null properties nothing passes.
     */
    private Predicate<String> propertiesFilter;

    /**
     * Constructor.
     *
     * @param clusterAware Whether the client should be cluster aware.
     * @param filterString filter string for the session query
     * @param sessionQuery sessionQuery matching the sessions on interest
     * @param properties properties of interest
     * @param sessionStartTime to only receive events for sessions more recent
     *        than this time
     */
    public SessionEventListenerContext(
        boolean clusterAware,
        String filterString,
        Query<SessionProperties> sessionQuery,
        Set<String> properties,
        long sessionStartTime) {

        thisIsClusterAware = clusterAware;
        theFilterString = filterString;
        theSessionQuery = sessionQuery;
        theProperties = properties;
        if (properties == null) {
            this.propertiesFilter = s -> false;
        }
        else {
            final boolean requiresAllFixed = properties.contains("*F");
            final boolean requiresAllUser = properties.contains("*U");
            this.propertiesFilter = s -> {
                if (PropertyUtils.isFixedSessionProperty(s)) {
                    return requiresAllFixed || theProperties.contains(s);
                } else {
                    return requiresAllUser || theProperties.contains(s);
                }
            };
        }
        theSessionStartTime = sessionStartTime;
    }

    /**
     * Returns whether or not the stream should be clustered.
     *
     * @return Whether or not the stream should be clustered.
     */
    public boolean isClusterAware() {
        return thisIsClusterAware;
    }

    /**
     * Returns the session query.
     *
     * @return The session query.
     */
    public Query<SessionProperties> getSessionQuery() {
        return theSessionQuery;
    }

    /**
     * Returns the session filter.
     *
     * @return The session filter.
     */
    public String getSessionFilter() {
        return theFilterString;
    }

    /**
     * Returns the requested properties.
     *
     * @return The requested properties.
     */
    public Set<String> getRequestedProperties() {
        return theProperties;
    }

    /**
     * Returns the session start time.
     *
     * @return The session start time.
     */
    public long getSessionStartTime() {
        return theSessionStartTime;
    }


    /**
     * A null query matches every session. A start time of 0 disables the time check. Otherwise
     * $StartTime must parse as a long, or NumberFormatException is thrown, and must be strictly
     * later: with 1000, a $StartTime of 1001 is selected and 1000 is not.
     */
    boolean selects(SessionProperties sessionProperties) {
        return (theSessionQuery == null || theSessionQuery.matches(sessionProperties, QUERY_OPTIONS))
            && (theSessionStartTime == 0L
                || Long.parseLong(sessionProperties.getProperty("$StartTime")) > theSessionStartTime);
    }


    /**
     * Null requested properties give an empty map rather than all properties.
     */
    Map<String, String> filterProperties(SessionProperties sessionProperties) {
        if (theProperties == null) {
            return Collections.emptyMap();
        } else {
            return sessionProperties.getProperties(theProperties);
        }
    }

    /**
     * Keeps only entries whose names pass propertiesFilter, so the wildcards apply here too. The
     * result is a new map.
     */
    Map<String, String> filterPropertyMap(Map<String, String> properties) {
        if (theProperties == null) {
            return Collections.emptyMap();
        } else {
            return properties.entrySet().stream()
                    .filter(e -> propertiesFilter.test(e.getKey()))
                    .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
        }
    }

    /**
     * The derived propertiesFilter is left out of equality and hashing, since it follows from
     * theProperties.
     */
    @Override
    public int hashCode() {
        return Objects.hash(thisIsClusterAware, theFilterString, theSessionQuery, theProperties, theSessionStartTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SessionEventListenerContext)) {
            return false;
        }

        SessionEventListenerContext other = (SessionEventListenerContext) obj;
        return this.thisIsClusterAware == other.thisIsClusterAware
            && Objects.equals(this.theFilterString, other.theFilterString)
            && Objects.equals(this.theSessionQuery, other.theSessionQuery)
            && Objects.equals(this.theProperties, other.theProperties)
            && this.theSessionStartTime == other.theSessionStartTime;
    }

    @Override
    public String toString() {
        return "SessionEventListenerContext ["
            + "Cluster Aware=" + thisIsClusterAware
            + ", Session Query=" + theFilterString
            + ", Properties=" + theProperties
            + ",  Session Start Time=" + theSessionStartTime + "]";
    }
}
