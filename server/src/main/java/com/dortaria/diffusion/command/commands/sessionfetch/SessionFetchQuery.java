package com.dortaria.diffusion.command.commands.sessionfetch;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * A request for the sessions that a filter selects, with some or all of their properties, at
 * most a limit of them, in the order they started.
 */
@Immutable
public final class SessionFetchQuery {

    private final String filter;
    private final Set<String> requestedProperties;
    private final int limit;
    private final long startTime;

    /**
     * Constructor.
     *
     * @param filter the session filter
     * @param requestedProperties the properties to return, or null for all
     * @param limit the largest number of sessions to return, 0 for no limit
     * @param startTime when the query started, or 0 if it is not yet stamped; sessions that
     *        started later are left out
     */
    public SessionFetchQuery(String filter, Set<String> requestedProperties, int limit, long startTime) {
        this.filter = filter;
        this.requestedProperties = requestedProperties == null ? null : Collections.unmodifiableSet(requestedProperties);
        this.limit = limit;
        this.startTime = startTime;
    }

    /**
     * @return the session filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the properties to return, or null for all
     */
    public Set<String> getRequestedProperties() {
        return requestedProperties;
    }

    /**
     * @return the largest number of sessions to return, 0 for no limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @return when the query started, or 0 if it is not stamped
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return this query stamped with the time now, so that every server leaves out the same
     *         later sessions; this query itself if it is already stamped
     */
    public SessionFetchQuery withStartTime() {
        return startTime != 0 ? this : new SessionFetchQuery(filter, requestedProperties, limit, System.currentTimeMillis());
    }

    /**
     * Applies this query's constraints to sessions found, ordered by start time.
     *
     * @param sessions the sessions found
     * @param count the number of sessions the filter selected
     * @return the result, with the sessions that started before the stamp, at most the limit
     */
    public SessionFetchQueryResult constrainedResult(List<SessionFetchQueryResult.SessionInfo> sessions, int count) {
        List<SessionFetchQueryResult.SessionInfo> result = sessions;
        int total = count;
        if (startTime != 0) {
            result = result.stream().filter(s -> s.getStartTime() <= startTime).collect(Collectors.toList());
            total -= sessions.size() - result.size();
        }
        if (limit > 0 && result.size() > limit) {
            result = result.subList(0, limit);
        }
        return new SessionFetchQueryResult(result, total);
    }

    @Override
    public String toString() {
        return "SessionFetchQuery[" + filter + ", " + requestedProperties + ", limit=" + limit + ", start=" + startTime + ']';
    }
}
