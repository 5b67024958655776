package com.dortaria.diffusion.service;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertModel;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Perform background lookups of Prometheus metric samples and determine whether
 * any alerts should be created.
 */
@ThreadSafe
public final class MetricAlertManager implements Startable {

    /**
     * Upper bound on tracked label sets per alert, read from a system property with a default of
     * 1024. When the bound is exceeded, the least recently used sample state is dropped. A label
     * set evicted while it was matching will then not produce a ceased-matching alert.
     */
    private static final int MAX_SAMPLE_STATES =
        Integer.getInteger("diffusion.metrics.alerts.max_sample_states", 1024);

    /**
     * Milliseconds between the end of one update run and the start of the next, with a default of
     * 5000. Because the delay is fixed, a slow run pushes later runs back.
     */
    private static final long DELAY = Long.getLong("diffusion.metrics.alerts.delay", 5000);

    private static final Logger LOG = I18nLogger.getLogger(MetricAlertManager.class);

    private static final ImmutableEnumSet<PathPermission> REQUIRED_PERMISSIONS = ImmutableEnumSet.of(
        PathPermission.MODIFY_TOPIC,
        PathPermission.UPDATE_TOPIC);

    /**
     * String template for generating the alert JSON for a topic.
     * Includes a timestamp of the sample.
     */
    private static final String ALERT_JSON_TEMPLATE =
        "{%n" +
        "\"metric_name\": \"%s\",%n" +
        "\"alert_name\": \"%s\",%n" +
        "\"server\": \"%s\",%n" +
        "\"timestamp\": %d,%n" +
        "\"unit\": \"%s\",%n" +
        "\"dimensions\": %s,%n" +
        "\"alert_type\": \"%s\",%n" +
        "\"metric_type\": \"%s\",%n" +
        "\"value\": %s%n" +
        "}";

    /**
     * Enumerates alert types.
     */
    private enum AlertType {
        /**
         * The metric sample matches a filter.
         */
        MATCHES,
        /**
         * The metric sample used to match a filter but no longer does.
         */
        CEASED_MATCHING,
        /**
         * No alert is required for the metric sample.
         */
        NO_ALERT,
    }

    /**
     * Manage state for alerts representing whether the previous sample for a particular label set
     * had previously matched the alert's filter.
     *
     * For metric alerts, push a topic containing JSON data representing the sample being created if
     * either the filter matches the sample or has ceased to match the label set.
     */
    private static final class AlertState {
        /**
         * Access-ordered LRU keyed by model.createKey(sample), so each distinct key keeps its own
         * match history.
         */
        private final Map<Object, SampleState> sampleStates = new LRUCache<>(MAX_SAMPLE_STATES);
        private final MetricAlertModel model;

        AlertState(MetricAlertModel model) {
            this.model = model;
        }

        /**
         * Determine which kind of alert should be sent for a given sample.
         *
         * @param sample The sample
         *
         * @return The alert type
         */
        public AlertType getAlertType(Metrics.MetricSample sample) {
            Object key = model.createKey(sample);
            SampleState state = sampleStates.computeIfAbsent(key, k -> new SampleState());

            boolean doesMatch = model.matchesWhereCondition(sample);
            // A disabled state stays disabled until the disable-until condition matches. A topic
            // created by the previous evaluation also counts as disabling. Checking that topic may
            // block this thread for up to one second.
            boolean continuesBeingDisabled = (state.isDisabled || state.lastEvaluationCreatedDisablingTopic()) &&
                !model.matchesDisableUntilCondition(sample);

            // Unset in case we don't create a topic but override because
            // this only holds if the disabledTopicFuture is from _this_ evaluation.
            state.disabledTopicFuture = null;

            // Alert while the filter matches and is not disabled, or once when it
            // ceases to match after having previously matched.
            AlertType alertType;
            // Matching and not disabled gives MATCHES on every run. Not matching after a match
            // gives a single CEASED_MATCHING, because matchedWhere is then false. Matching while
            // disabled gives NO_ALERT but still records the match, so a later non-match reports
            // CEASED_MATCHING.
            if (doesMatch && !continuesBeingDisabled) {
                alertType = AlertType.MATCHES;
            }
            else if (!doesMatch && state.matchedWhere) {
                alertType = AlertType.CEASED_MATCHING;
            }
            else {
                alertType = AlertType.NO_ALERT;
            }

            state.isDisabled = continuesBeingDisabled;
            state.matchedWhere = doesMatch;

            // Garbage collect sample states when we are certain that they can no longer have a previous match.
            if (!state.isDisabled && !state.matchedWhere) {
                // A later sample with this key starts from a fresh state. This also happens after
                // a CEASED_MATCHING that is not disabled, so checkTopicDisablement then finds no
                // state for that sample.
                sampleStates.remove(key);
            }

            return alertType;
        }

        /**
         * If the alert has a disablement clause, stash the future of the topic creation for a
         * particular sample in this AlertState's SampleState.
         *
         * @param sample the sample.
         * @param future the future representing the topic creation
         */
        private void checkTopicDisablement(Metrics.MetricSample sample, CompletableFuture<?> future) {
            // Nothing to do
            if (!model.hasDisablementClause()) {
                return;
            }

            Object key = model.createKey(sample);

            // Null when getAlertType removed the state or it was evicted; the future is then not
            // recorded.
            SampleState state = sampleStates.get(key);

            if (state != null) {
                state.disabledTopicFuture = future;
            }
        }
    }

    /**
     * The state of a sample relative to an alert.
     */
    private static final class SampleState {
        private boolean matchedWhere;
        private boolean isDisabled;
        /**
         * Only meaningful for the current evaluation; getAlertType clears it each time after
         * reading it.
         */
        private CompletableFuture<?> disabledTopicFuture;

        /**
         * Find out if the previous evaluation of an alert created a topic that was immediately disabled
         * since this won't be visible in {@link #isDisabled}.
         *
         * @return true if so.
         */
        boolean lastEvaluationCreatedDisablingTopic() {
            if (disabledTopicFuture == null) {
                return false;
            }

            try {
                // Only a topic addition that completed normally within one second counts. Failure,
                // timeout or interruption is treated as no disabling topic.
                disabledTopicFuture.get(1L, TimeUnit.SECONDS);
                return true;
            }
            catch (InterruptedException | ExecutionException | TimeoutException e) {
                return false;
            }
        }
    }

    /**
     * Trivial implementation of a bounded LRU map constructed by overriding {@link LinkedHashMap}.
     *
     * @param <K> key type
     * @param <V> value type
     */
    private static final class LRUCache<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;

        private final int maxEntries;

        LRUCache(int maxEntries) {
            // The third argument makes the map access-ordered, so get and computeIfAbsent also
            // refresh an entry's recency.
            super(maxEntries + 1, 0.75f, true); // "+ 1" because of the entry that gets added before eviction
            this.maxEntries = maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Checked after each insertion. With 1024 entries, adding the 1025th drops the least
            // recently accessed entry, so the size stays at 1024.
            return size() > maxEntries;
        }
    }

    /**
     * The service for retrieving current metric alerts.
     */
    private final MetricAlertServices services;

    /**
     * The service for scheduled background tasks.
     */
    private final ScheduledExecutorService executor;

    /**
     * The service for topic operations.
     */
    private final TopicServices topicServices;

    /**
     * The service for Prometheus operations.
     */
    private final PrometheusMetricsServices prometheusMetricsServices;

    /**
     * DataTypes for JSON deserialization.
     */
    private final DataTypes datatypes;

    /**
     * The alert states, keyed by alert id.
     */
    @GuardedBy("this")
    private final Map<Long, AlertState> alertStates = new HashMap<>();

    /**
     * The future for the update task.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> updateFuture;

    /**
     * Constructor.
     *
     * @param metricAlertServices The service for retrieving current metric alerts.
     * @param commonThreadPools The service for scheduling background tasks.
     * @param topicServices The service for topic operations.
     * @param prometheusMetricsServices The service for retrieving Prometheus metric information.
     * @param dataTypes DataTypes for json deserialization
     */
    public MetricAlertManager(
        MetricAlertServices metricAlertServices,
        CommonThreadPools commonThreadPools,
        TopicServices topicServices,
        PrometheusMetricsServices prometheusMetricsServices,
        DataTypes dataTypes
    ) {
        this.services = metricAlertServices;
        this.executor = commonThreadPools.getBackgroundThreadPool();
        this.topicServices = topicServices;
        this.prometheusMetricsServices = prometheusMetricsServices;
        this.datatypes = dataTypes;
    }

    @Override
    public synchronized void start() {
        // The initial delay is zero, so the first check runs as soon as start is called.
        updateFuture = executor.scheduleWithFixedDelay(
            () -> {
                // Catching everything keeps the schedule alive, because an exception escaping a
                // fixed-delay task suppresses all later runs.
                try {
                    updateMetricAlerts();
                }
                catch (Exception e) {
                    LOG.error("METRIC_ALERT_FAILED_UPDATE", e);
                }
            },
            0L,
            DELAY,
            TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (updateFuture != null) {
            // Passing true interrupts a run in progress. updateFuture is null if start was never
            // called.
            updateFuture.cancel(true);
        }
    }

    /**
     * Update the metric data for current metric alert subscriptions.
     */
    private void updateMetricAlerts() {
        List<MetricAlertModel> alerts = services.getMetricAlertModels();

        // Done before the empty check so that deleting the last alert also discards its state.
        clearSampleKeysForRemovedAlerts(alerts);

        if (alerts.isEmpty()) {
            // Nothing to do.
            return;
        }

        // A standalone server ignores alert server names; every alert is evaluated against this
        // server's samples.
        if (!prometheusMetricsServices.isClusteredService()) {
            // If this is a standalone service, query over this server
            Map<String, List<MetricAlertModel>> alertsByMetricName =
                alerts.stream().collect(Collectors.groupingBy(MetricAlertModel::getMetricName));

            // Chain onto one future so if the local server query gets to the future creation stage we can chase it
            // through to the topic add stage
            fetchMetrics(alertsByMetricName, SerializableMetricsRequest.RequestType.CURRENT_SERVER, null)
                .thenAccept(localResult -> {
                    assert localResult.samplesByServer().size() == 1;
                    processServerMetrics(localResult, alertsByMetricName);
                })
                .exceptionally(e -> {
                    LOG.error("METRIC_ALERT_FAILED_UPDATE", e);
                    return null;
                });
        }
        else {
            // If this is a clustered service

            // Some alerts apply to all servers, not a particular named server...
            Map<String, List<MetricAlertModel>> alertsByMetricNameAll =
                alerts.stream().filter(alert -> alert.getServerName() == null).collect(
                    Collectors.groupingBy(MetricAlertModel::getMetricName));

            if (!alertsByMetricNameAll.isEmpty()) {
                // Not awaited: results are processed when the fetch completes, after this method
                // has returned.
                fetchMetrics(alertsByMetricNameAll, SerializableMetricsRequest.RequestType.ALL_SERVERS, null)
                    .thenAccept(allResults -> processServerMetrics(allResults, alertsByMetricNameAll))
                    .exceptionally(e -> {
                        LOG.error("METRIC_ALERT_FAILED_UPDATE", e);
                        return null;
                    });
            }

            // ...others are on a particular named server
            Map<String, Map<String, List<MetricAlertModel>>> alertsByMetricNameByServerName = alerts.stream().filter(
                alert -> alert.getServerName() != null).collect(
                    Collectors.groupingBy(MetricAlertModel::getServerName,
                        Collectors.groupingBy(MetricAlertModel::getMetricName)));

            // One request per named server, each carrying only that server's metric names.
            if (!alertsByMetricNameByServerName.isEmpty()) {
                // Issue a request to each named server separately
                for (Map.Entry<String, Map<String, List<MetricAlertModel>>> entry :
                    alertsByMetricNameByServerName.entrySet()) {
                    String serverName = entry.getKey();
                    Map<String, List<MetricAlertModel>> alertsByMetricName = entry.getValue();
                    fetchMetrics(alertsByMetricName, SerializableMetricsRequest.RequestType.NAMED_SERVER, serverName)
                        .thenAccept(namedResult -> {
                            // We should only have got our one server back from the named server request
                            assert namedResult.samplesByServer().size() == 1;
                            processServerMetrics(namedResult, alertsByMetricName);
                        })
                        .exceptionally(e -> {
                            LOG.error("METRIC_ALERT_FAILED_UPDATE", e);
                            return null;
                        });
                }
            }
        }
    }

    private CompletableFuture<MetricsResultImpl> fetchMetrics(
        Map<String, List<MetricAlertModel>> alertsByMetricName,
        SerializableMetricsRequest.RequestType requestType,
        String serverName) {
        // Only metric names are sent; alert conditions are evaluated locally in createAlerts.
        return prometheusMetricsServices.fetchMetrics(
            new SerializableMetricsRequest(alertsByMetricName.keySet(), null, serverName, requestType));
    }

    /**
     * Process a set of {@link MetricsResultImpl}.
     * @param metrics The result from remote server(s)
     * @param alertsByMetricName The metric alerts under test
     */
    private void processServerMetrics(MetricsResultImpl metrics, Map<String, List<MetricAlertModel>> alertsByMetricName) {
        metrics.samplesByServer().entrySet().forEach(server -> processMetricsResult(server, alertsByMetricName));
    }

    /**
     * Process the {@link Metrics.MetricSampleCollection instances} for a single server.
     * @param serverEntry The server result from the remote servers
     * @param alertsByMetricName The metric alerts under test
     */
    private void processMetricsResult(
        Map.Entry<String, MetricSampleCollectionList> serverEntry,
        Map<String, List<MetricAlertModel>> alertsByMetricName) {
        final String serverName = serverEntry.getKey();

        List<Metrics.MetricSampleCollection> sampleCollections = serverEntry.getValue().getSampleCollections();

        for (Metrics.MetricSampleCollection collection : sampleCollections) {
            // An alert on "requests" also gets a "requests_total" entry pointing at the same alert
            // list. Names already ending in the suffix are not extended again. The aliases are
            // written into the caller's map, so they also apply to later collections and servers
            // in this result.
            if (collection.getType() == Metrics.MetricType.COUNTER) {
                // for counter types, Prometheus appends '_total' for the sample names.
                Map<String, List<MetricAlertModel>> aliasMap = alertsByMetricName.entrySet()
                    .stream()
                    .filter(e -> !e.getKey().endsWith("_total"))
                    .collect(Collectors.toMap(e -> e.getKey() + "_total",
                    Map.Entry::getValue));
                alertsByMetricName.putAll(aliasMap);
            }

            if (collection.getType() == Metrics.MetricType.INFO) {
                // for info metrics, Prometheus appends '_info' for the sample names.
                Map<String, List<MetricAlertModel>> aliasMap = alertsByMetricName.entrySet()
                    .stream()
                    .filter(e -> !e.getKey().endsWith("_info"))
                    .collect(Collectors.toMap(e -> e.getKey() + "_info", Map.Entry::getValue));
                alertsByMetricName.putAll(aliasMap);
            }

            // A sample whose name has no alert gets an empty list, which makes createAlerts a
            // no-op.
            for (Metrics.MetricSample sample : collection.getSamples()) {
                createAlerts(alertsByMetricName.getOrDefault(sample.getName(), Collections.emptyList()), serverName,
                    collection, sample);
            }
        }
    }

    /**
     * Remove internal state data for alerts that do not appear in a list of active alerts.
     *
     * @param alerts the list to keep.
     */
    private synchronized void clearSampleKeysForRemovedAlerts(List<MetricAlertModel> alerts) {
        Set<Long> alertIds = alerts.stream().map(MetricAlertModel::getAlertId).collect(Collectors.toSet());
        // Dropping an AlertState discards all of its sample history. An alert that reappears with
        // the same id starts with no previous matches.
        alertStates.keySet().removeIf(id -> !alertIds.contains(id));
    }

    /**
     * Create topics for a list of alerts applicable to a sample.
     * @param matchingAlerts The applicable alerts
     * @param serverName The server name from which the alerts came
     * @param collection The sample collection
     * @param sample The sample
     */
    private synchronized void createAlerts(
        List<MetricAlertModel> matchingAlerts,
        String serverName,
        Metrics.MetricSampleCollection collection,
        Metrics.MetricSample sample) {

        for (MetricAlertModel alert : matchingAlerts) {
            // The state keeps the model seen the first time this id appears.
            AlertState alertState = alertStates.computeIfAbsent(alert.getAlertId(), id -> new AlertState(alert));

            AlertType type = alertState.getAlertType(sample);

            if (type == AlertType.NO_ALERT) {
                // There is no alerting required
                continue;
            }

            // This principal is stored with the alert when it is defined. It is used both for
            // serialising the value and for the permission check on the final path. For paths that
            // depend on the value, that check is the only one, since validation checks only
            // statically known paths.
            final AuthenticatedPrincipal principal = alert.getPrincipal();

            try (CurrentPrincipal.RestoreAuthentication ignored =
                     CurrentPrincipal.withAuthenticatedPrincipal(principal)) {
                // Serialize the model into a string. Need to do this in the try-with-resources to get the right
                // (non-)treatment of the principal.
                final IBytes value = value(alert.getAlert(), type, sample, collection, serverName);

                // build topic path
                final String path = alert.isPathStaticallyKnown()
                    ? alert.getPathWithoutValue()
                    : alert.getPathWithValue(value);

                // check permissions
                if (!topicServices.isOwnerOrHasPermissions(principal,
                    path,
                    REQUIRED_PERMISSIONS)) {

                    logCreateAlertWarning(alert,
                        String.format("Insufficient permissions for path '%s' with principal '%s'",
                            path,
                            principal));

                    // Expected to have failed at model creation time
                    continue;
                }

                // Issue a fire and forget topic addition; only log if err
                CompletableFuture<?> addTopicFuture = topicServices.addTopicAsync(path,
                    OperationType.APPLICATION,
                    alert.getSpecification(),
                    Unconstrained.get(),
                    value).toCompletableFuture();

                // Recorded before the failure handler is attached. A failed addition still counts
                // as not disabling, because lastEvaluationCreatedDisablingTopic only accepts
                // normal completion.
                alertState.checkTopicDisablement(sample, addTopicFuture);

                // Failures are logged and otherwise ignored; nothing here waits on this future.
                addTopicFuture.exceptionally(e -> {
                    logCreateAlertWarning(alert, e.getMessage());
                    return null;
                });
            }
            catch (IOException | InvalidCborException e) {
                // Serialisation errors are logged for this alert, and the loop carries on with the
                // next one.
                logCreateAlertError(alert, e);
            }
        }
    }

    /**
     * Builds the alert topic value as JSON text and converts it with the JSON data type.
     */
    private IBytes value(Metrics.MetricAlert alert,
                         AlertType alertType,
                         Metrics.MetricSample sample,
                         Metrics.MetricSampleCollection collection,
                         String serverName) {

        // Label names and values are paired by index. Names [job, instance] with values [api, a:1]
        // give {"job": "api","instance": "a:1"}. A null name or value becomes null inside quotes,
        // since StringBuilder appends a null String as "null".
        final StringBuilder dimensions = new StringBuilder("{");

        for (int i = 0; i < sample.getLabelNames().size(); i++) {
            dimensions.append('"')
                .append(escapeJson(sample.getLabelNames().get(i)))
                .append("\": \"")
                .append(escapeJson(sample.getLabelValues().get(i)))
                .append('"');

            if (i < sample.getLabelNames().size() - 1) {
                dimensions.append(',');
            }
        }
        dimensions.append('}');

        // An empty timestamp passes null, which %d prints as the bare JSON literal null. A finite
        // value prints with six decimals, so 0.5 becomes 0.500000; NaN and the infinities, which
        // JSON has no number for, are written as the strings "NaN", "Infinity" and "-Infinity".
        // %n emits a line separator, which JSON treats as whitespace. Anything other than MATCHES
        // is written as ceased_matching, since NO_ALERT never reaches here.
        final String json = String.format(Locale.ROOT, ALERT_JSON_TEMPLATE,
                                   sample.getName(),
                                   escapeJson(alert.getName()),
                                   serverName,
                                   sample.getTimestamp().orElse(null),
                                   collection.getUnit(),
                                   dimensions,
                                   alertType == AlertType.MATCHES ? "sample_matches" : "ceased_matching",
                                   collection.getType(),
                                   Double.isFinite(sample.getValue())
                                       ? String.format(Locale.ROOT, "%f", sample.getValue())
                                       : "\"" + sample.getValue() + "\"");

        return (IBytes) datatypes.json().fromJsonString(json);
    }

    /**
     * Escape text for inclusion in a JSON string literal.
     *
     * @param text the text, may be null
     * @return the escaped text, or null if the text was null
     */
    private static String escapeJson(String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Only quote and backslash get a backslash; other characters at or above 0x20,
            // including non-ASCII, pass through unchanged.
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            }
            else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            }
            else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static void logCreateAlertWarning(MetricAlertModel alert, String message) {
        final String alertName = alert.getAlert().getName();
        LOG.warn("METRIC_ALERT_FAILED_TO_CREATE", alertName, message);
    }

    private static void logCreateAlertError(MetricAlertModel alert, Exception ex) {
        // With a cause present, the message reads "<message> : <cause message>".
        final Throwable cause = ex.getCause();
        final String message;

        if (cause == null) {
            message = ex.getMessage();
        }
        else {
            message = ex.getMessage() + " : " + cause.getMessage();
        }

        final String alertName = alert.getAlert().getName();
        LOG.error("METRIC_ALERT_FAILED_TO_CREATE", alertName, message);
    }

}
