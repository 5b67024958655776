/*
 * Keeps the named topic metric collectors, each held as a runtime that pairs the collector
 * definition with its parsed topic selector, and keeps topic metrics in step with them. start
 * replays collectors from the file store, put and putLocal add or replace one by name, and remove
 * and removeLocal drop one. Each of these changes the collectors map, the shared collector index
 * and the file store while holding the index's monitor, then selects the affected topics from the
 * topic tree outside that lock and replaces each topic's metrics with what the index now returns.
 * The runtime splits topics into groups by path prefix, topic type and view, and gives each group
 * its own registered metric set up to a maximum group count, after which further groups share one
 * overflow set.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.client.features.control.Metrics.TopicMetricCollector;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link TopicMetricCollectorMatcher}.
 *
 */
@ThreadSafe
public final class TopicMetricCollectorMatcherImpl implements TopicMetricCollectorMatcher {

    /**
     * Logger.
     */
    private static final Logger LOG =
            I18nLogger.getLogger(TopicMetricCollectorMatcher.class);

    /**
     * The topic tree.
     */
    private final TopicTree topicTree;

    /**
     * The selector parser.
     */
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * The collector file store.
     */
    private final TopicMetricCollectorFileStore fileStore;

    /**
     * The collector index.
     */
    private final TopicMetricCollectorIndex collectorIndex;

    /**
     * The metric collectors by name.
     */
    @GuardedBy("collectorIndex")
    private final Map<String, CollectorRuntimeImpl> collectors = new HashMap<>();

    /**
     * The metric registry.
     */
    @GuardedBy("collectorIndex")
    private final DiffusionMetricRegistry metricRegistry;

    /**
     * The management service.
     */
    private final ManagementService management;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicSelectorParser the selector parser
     * @param metricRegistry the metric registry
     * @param management the management service
     * @param fileStore the file store
     * @param collectorIndex the collector index
     */
    public TopicMetricCollectorMatcherImpl(
            TopicTree topicTree,
            ServerTopicSelectorParser topicSelectorParser,
            DiffusionMetricRegistry metricRegistry,
            ManagementService management,
            TopicMetricCollectorFileStore fileStore,
            TopicMetricCollectorIndex collectorIndex) {
        this.topicTree = topicTree;
        this.topicSelectorParser = topicSelectorParser;
        this.metricRegistry = metricRegistry;
        this.management = management;
        this.fileStore = fileStore;
        this.collectorIndex = collectorIndex;
    }

    @Override
    public void start() {
        // The restore runs under the same lock as every other change, so the map and the index
        // cannot be seen half restored; passing false keeps restored entries from being written
        // back to the store they came from.
        synchronized (collectorIndex) {
            fileStore.restore(collector -> {
                // An InvalidCollectorException raised for one restored collector is logged here
                // and does not propagate out of the callback.
                try {
                    putLocal(
                            collector,
                            parse(collector).getResult(),
                            false);
                } catch (InvalidCollectorException ex) {
                    LOG.error(
                            "PERSISTENCE_FAILED_TO_RESTORE_SERIALISABLE_OBJECT",
                            collector,
                            ex);
                }
            });
        }
    }

    @Override
    public void stop() {
        // Nothing to do
    }

    @Override
    public CompletableFuture<Void> put(
            SessionDescription session,
            TopicMetricCollector collector) {
        try {
            // The collector is applied locally and persisted, and the returned future is already
            // complete with null.
            putLocal(collector,
                    parse(collector).getResult());
            return ConcurrencyUtilities.nullCompletedFuture();
        } catch (InvalidCollectorException ex) {
            CompletableFuture<Void> cf = new CompletableFuture<>();
            // The future fails with the cause of the InvalidCollectorException rather than the
            // wrapper, so callers see the underlying parse error.
            cf.completeExceptionally(ex.getCause());
            return cf;
        }
    }

    @Override
    public ParseResult<
            InternalTopicSelector, IllegalArgumentException> parse(
            TopicMetricCollector collector) {
        // A selector that fails to parse is reported inside the ParseResult with no selector
        // instead of being thrown.
        try {
            return new ParseResult<>(
                    topicSelectorParser.parse(collector.getTopicSelector()),
                    null,
                    null);
        } catch (IllegalArgumentException ex) {
            return new ParseResult<>(null, ex, ex);
        }
    }

    @Override
    public void putLocal(
            TopicMetricCollector collector,
            InternalTopicSelector selector) {
        // Collectors put through this public entry point are always added to the file store.
        putLocal(collector, selector, true);
    }

    /**
     * Put.
     *
     * @param collector the collector
     * @param selector the selector
     * @param logToFile should this collector be logged.
     */
    private void putLocal(
            TopicMetricCollector collector,
            InternalTopicSelector selector,
            boolean logToFile) {
        // The runtime is built before taking the lock and is simply dropped if an identical
        // collector is already present.
        CollectorRuntimeImpl runtime =
                new CollectorRuntimeImpl(collector, selector);
        CollectorRuntimeImpl removed;
        synchronized (collectorIndex) {
            CollectorRuntimeImpl existing =
                    collectors.get(collector.getName());
            // An equal definition under the same name returns early, so metrics, index, file store
            // and topics are all left untouched.
            if (existing != null && collector.equals(existing.getCollector())) {
                // identical collector - do nothing
                return;
            }

            // A collector with the same name is replaced: the old runtime's metric sets are
            // unregistered and it leaves the index before the new runtime is added, so the index
            // does not hold both.
            removed = collectors.put(collector.getName(), runtime);
            if (removed != null) {
                // remove existing collector
                removed.unregisterAll();
                collectorIndex.removeFromIndex(removed);
            }
            collectorIndex.addToIndex(runtime);

            if (logToFile) {
                fileStore.add(collector);
            }
        }

        InternalTopicSelector affected;
        // When replacing, the affected set is the union of the old and new selectors. For example,
        // if the old selector matched only topic x and the new one matches only topic y, both x
        // and y are rewired, so x loses the old metrics and y gains the new ones.
        if (removed != null) {
            affected = topicSelectorParser.serverSelectorSet(
                    Arrays.asList(removed.selector, selector));
        } else {
            affected = selector;
        }
        // Topic selection runs outside the lock; each visited topic asks the index afresh for its
        // metrics.
        affected.selectFrom(
                topicTree, Topic.class, this::rewireAffectedTopic);
    }

    @Override
    public CompletableFuture<Void> remove(
            SessionDescription session, String collectorName) {
        // The future always completes normally, even when no collector had the given name.
        CompletableFuture<Void> cf = new CompletableFuture<>();
        removeLocal(collectorName);
        cf.complete(null);
        return cf;
    }

    @Override
    public void removeLocal(String collectorName) {
        CollectorRuntimeImpl removed;
        synchronized (collectorIndex) {
            removed = collectors.remove(collectorName);
            // An unknown name leaves the store and all topics untouched.
            if (removed == null) {
                return;
            }
            removed.unregisterAll();
            collectorIndex.removeFromIndex(removed);

            fileStore.remove(collectorName);
        }
        // Only topics the removed selector matches are rewired, which drops this collector's
        // metrics from them.
        removed.getSelector().selectFrom(
                topicTree, Topic.class, this::rewireAffectedTopic);
    }

    @Override
    public List<TopicMetricCollector> getCollectors() {
        synchronized (collectorIndex) {
            // The list is built under the lock, so it reflects one consistent state, and is
            // ordered by collector name.
            return collectors
                    .values()
                    .stream()
                    .map(CollectorRuntimeImpl::getCollector)
                    .sorted(Comparator.comparing(TopicMetricCollector::getName))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Rewire the given topic after a topic selector changes.
     *
     * @param topic the topic
     */
    private void rewireAffectedTopic(Topic topic) {
        // The topic's metrics are replaced wholesale with the index's current set, so additions
        // and removals both take effect.
        topic.replaceTopicMetrics(collectorIndex.metricsFor(topic));
    }

    /**
     * The runtime for a topic metric collector.
     *
     */
    @NotThreadSafe
    private final class CollectorRuntimeImpl
    implements CollectorRuntime {

        /**
         * The collector.
         */
        private final TopicMetricCollector collector;

        /**
         * The topic selector.
         */
        private final InternalTopicSelector selector;

        /**
         * The generated metrics by group by values.
         */
        @GuardedBy(
            "TopicMetricCollectorMatcherImpl.collectorIndex")
        private final Map<List<String>, TopicMetricsImpl> metrics =
                new HashMap<>();

        /**
         * The metrics collected as overflow.
         */
        @GuardedBy(
            "TopicMetricCollectorMatcherImpl.collectorIndex")
        private TopicMetricsImpl overflow = null;

        /**
         * Constructor.
         *
         * @param collector the collector
         * @param selector the selector
         */
        CollectorRuntimeImpl(
                TopicMetricCollector collector, InternalTopicSelector selector) {
            this.collector = collector;
            this.selector = selector;
        }

        /**
         * Get the collector config.
         *
         * @return the collector config
         */
        TopicMetricCollector getCollector() {
            return collector;
        }

        @Override
        public InternalTopicSelector getSelector() {
            return selector;
        }

        @Override
        public TopicMetrics metricsFor(TopicInfo topic) {
            // Keys and values are built as parallel lists in the fixed order prefix, type, view.
            // For example, with two prefix parts and grouping by type, the keys are [prefix, type]
            // and the values are [the two-part path prefix, the topic type's enum name].
            boolean byTopicType = collector.groupsByTopicType();
            boolean byTopicView = collector.groupsByTopicView();
            int byPrefixParts = collector.groupByPathPrefixParts();
            List<String> groupByKeys;
            List<String> groupByValues;
            if (byPrefixParts > 0 || byTopicType || byTopicView) {
                groupByKeys = new ArrayList<>(3);
                groupByValues = new ArrayList<>(3);
                if (byPrefixParts > 0) {
                    groupByKeys.add("prefix");
                    groupByValues.add(
                            ServerTopicPathUtilities.prefix(topic.getPath(), byPrefixParts));
                }
                if (byTopicType) {
                    groupByKeys.add("type");
                    groupByValues.add(topic.getTopicType().name());
                }
                if (byTopicView) {
                    groupByKeys.add("view");
                    // Only a ReferenceTopic carries a view; every other topic is grouped under the
                    // view value "none".
                    if (topic instanceof ReferenceTopic) {
                        groupByValues.add(
                                ((ReferenceTopic) topic)
                                        .getTopicView().getName());
                    } else {
                        groupByValues.add("none");
                    }

                }
            } else {
                // With no grouping, every topic maps to the empty value list and so shares a
                // single metric set.
                groupByKeys = Collections.emptyList();
                groupByValues = Collections.emptyList();
            }

            return metricsFor(groupByKeys, groupByValues);
        }

        /**
         * Get or create a metric set for the given group by keys and values.
         *
         * @param groupByKeys the group by metadata keys
         * @param values the group by metadata values
         * @return the matching metric set.
         */
        private TopicMetrics metricsFor(
                List<String> groupByKeys,
                List<String> values) {

            // Sets are keyed by values only, because the key list is fixed by the collector's
            // settings. Once the map holds maximumGroups entries, the mapping returns null and
            // computeIfAbsent stores nothing. With a maximum of 2 and groups A and B present, a
            // topic in group C gets the overflow set, while later topics in A still get A's set. A
            // maximum of 0 sends every topic to overflow.
            TopicMetricsImpl result = metrics.computeIfAbsent(
                    values,
                    groupByValues -> {
                        if (metrics.size() < collector.maximumGroups()) {
                            return createMetrics(groupByKeys, groupByValues);
                        } else {
                            return null;
                        }
                    });
            if (result == null) {
                // The overflow set is created lazily and only once. It pairs each group-by key
                // with the value "...".
                if (overflow == null) {
                    overflow = createMetrics(
                            groupByKeys,
                            Collections.nCopies(groupByKeys.size(), "..."));
                }
                return overflow;
            } else {
                return result;
            }
        }

        /**
         * Create a metric set for the given group by keys and values.
         *
         * @param groupByKeys the group by metadata keys
         * @param groupByValues the group by metadata values
         * @return the created metric set.
         */
        private TopicMetricsImpl createMetrics(
                List<String> groupByKeys,
                List<String> groupByValues) {
            // The group keys and values are passed to the registration with each set, and the
            // collector's flag decides whether the set is exported to Prometheus.
            TopicMetricsImpl result = new TopicMetricsImpl(collector.getName());
            result.registerMetricCollector(
                    metricRegistry,
                    management,
                    collector.exportsToPrometheus() ?
                            DiffusionMetricRegistry.RegistrationOptions.DEFAULT_REGISTRATION_OPTIONS :
                            DiffusionMetricRegistry.RegistrationOptions.DONT_EXPORT_TO_PROMETHEUS,
                    groupByKeys,
                    groupByValues);
            return result;
        }

        /**
         * Unregister all associated metrics.
         */
        void unregisterAll() {
            // The key list is rebuilt in the same order metricsFor uses, so each set is
            // unregistered with the same keys it was registered under; the two methods must stay
            // in step.
            boolean byTopicType = collector.groupsByTopicType();
            int byPrefixParts = collector.groupByPathPrefixParts();
            boolean byTopicView = collector.groupsByTopicView();
            List<String> groupBy;
            if (byPrefixParts > 0 || byTopicType || byTopicView) {
                groupBy = new ArrayList<>(3);
                if (byPrefixParts > 0) {
                    groupBy.add("prefix");
                }
                if (byTopicType) {
                    groupBy.add("type");
                }
                if (byTopicView) {
                    groupBy.add("view");
                }
            } else {
                groupBy = Collections.emptyList();
            }
            // Each map entry's key is its own value list, which matches the values it was
            // registered with.
            metrics.forEach((k, s) -> s.unregisterMetricCollector(
                    metricRegistry,
                    management,
                    groupBy,
                    k));
            // Clearing the map together with resetting the overflow set means a later metricsFor
            // call starts over and registers fresh sets.
            metrics.clear();
            if (overflow != null) {
                // The overflow set was registered with the value "..." for each key, so it is
                // unregistered with the same values.
                overflow.unregisterMetricCollector(
                        metricRegistry,
                        management,
                        groupBy,
                        Collections.nCopies(groupBy.size(), "..."));
                overflow = null;
            }
        }
    }
}
