package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import net.jcip.annotations.Immutable;

/**
 * The sessions a fetch found, in the order they started, and how many the filter selected; or
 * the errors that parsing the filter found.
 */
@Immutable
public final class SessionFetchQueryResult {

    /**
     * The result of a fetch that found no sessions.
     */
    public static final SessionFetchQueryResult EMPTY_SESSION_FETCH_RESULT =
        new SessionFetchQueryResult(Collections.emptyList(), 0);

    private final List<SessionInfo> sessions;
    private final int totalSelected;
    private final List<ErrorReport> errors;

    /**
     * Constructor.
     *
     * @param sessions the sessions, in the order they started
     * @param totalSelected the number of sessions the filter selected
     */
    public SessionFetchQueryResult(List<SessionInfo> sessions, int totalSelected) {
        this.sessions = Collections.unmodifiableList(sessions);
        this.totalSelected = totalSelected;
        this.errors = Collections.emptyList();
    }

    /**
     * Constructor for a filter that did not parse.
     *
     * @param errors the errors
     */
    public SessionFetchQueryResult(List<ErrorReport> errors) {
        this.sessions = Collections.emptyList();
        this.totalSelected = 0;
        this.errors = Collections.unmodifiableList(errors);
    }

    /**
     * @return the sessions, in the order they started
     */
    public List<SessionInfo> getSessions() {
        return sessions;
    }

    /**
     * @return the number of sessions the filter selected
     */
    public int getTotalSelected() {
        return totalSelected;
    }

    /**
     * @return the errors that parsing the filter found
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    /**
     * @return whether the filter did not parse
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    @Override
    public String toString() {
        return hasErrors() ? "SessionFetchQueryResult" + errors :
            "SessionFetchQueryResult[" + sessions.size() + " of " + totalSelected + ']';
    }

    /**
     * A session a fetch found: when it started, and the properties asked for.
     */
    @Immutable
    public static final class SessionInfo {
        private final long startTime;
        private final Map<String, String> properties;

        /**
         * Constructor.
         *
         * @param startTime when the session started
         * @param properties the session's properties that were asked for
         */
        public SessionInfo(long startTime, Map<String, String> properties) {
            this.startTime = startTime;
            this.properties = Collections.unmodifiableMap(properties);
        }

        /**
         * @return when the session started
         */
        public long getStartTime() {
            return startTime;
        }

        /**
         * @return the session's properties that were asked for
         */
        public Map<String, String> getProperties() {
            return properties;
        }

        @Override
        public String toString() {
            return "SessionInfo[" + startTime + ", " + properties + ']';
        }
    }

    /**
     * Merges the results of the servers of a cluster for a query: their sessions in the order
     * they started, within the query's constraints, and the sum of their counts.
     */
    public static final class Merger implements BinaryOperator<SessionFetchQueryResult> {
        private final SessionFetchQuery query;

        /**
         * Constructor.
         *
         * @param query the query
         */
        public Merger(SessionFetchQuery query) {
            this.query = query;
        }

        @Override
        public SessionFetchQueryResult apply(SessionFetchQueryResult a, SessionFetchQueryResult b) {
            final List<SessionInfo> sessions = new ArrayList<>(a.sessions.size() + b.sessions.size());
            sessions.addAll(a.sessions);
            sessions.addAll(b.sessions);
            sessions.sort(Comparator.comparingLong(SessionInfo::getStartTime));
            final int total = a.totalSelected + b.totalSelected;
            return query.getLimit() > 0 && sessions.size() > query.getLimit() ?
                new SessionFetchQueryResult(sessions.subList(0, query.getLimit()), total) :
                new SessionFetchQueryResult(sessions, total);
        }

        /**
         * @param clusterResult the merged result of the other servers
         * @param localResult the result of this server
         * @return the result of the whole cluster
         */
        public SessionFetchQueryResult finalise(SessionFetchQueryResult clusterResult, SessionFetchQueryResult localResult) {
            return apply(clusterResult, localResult);
        }
    }
}
