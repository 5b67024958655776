/*
 * Answers a fetch query by parsing the request's topic selector, checking select permission on its
 * path prefix, and then walking the topic tree within the requested path range. A per-request
 * Query object builds one tree filter from several parts: a type, mapping and authorisation
 * predicate, an optional deep-branch limit, a byte-size budget and an optional count limit. Nodes
 * that pass the filter go to a collector, which builds the result entries. The predicate heads the
 * chain and stores the resolved source topic in a field that the size filter and collector then
 * read for the same node. Topic properties are either deduplicated into an indexed list or
 * ignored, depending on the request.
 */
package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TreeFilter;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * The handler for fetch query requests.
 *
 */
@Immutable
public final class FetchTopicsService implements CommandService<FetchQuery, FetchQueryResult, InternalClient> {

    /**
     * Permission set passed to the path-access check when a client is not authorised directly by
     * the topic itself.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);
    /**
     * Stateless, so one instance serves every query that does not ask for properties.
     */
    private static final TopicProperties NULL_TOPIC_PROPERTIES = new NullTopicProperties();
    /**
     * The fixed overhead in bytes of a query result.
     */
    private static final int RESULT_OVERHEAD = 26;

    /**
     * Tree searched by every query this service runs.
     */
    private final TopicTree theTopicTree;
    private final Authorisation theAuthorisation;
    private final ServerTopicSelectorParser theSelectorParser;
    /**
     * Resolves session-dependent paths to the topic a given client sees there; consulted only for
     * nodes flagged as potential session paths.
     */
    private final BranchMappingQuery branchMappings;

    /**
     * Create an instance of {@link FetchTopicsService}.
     *
     * @param topicTree tree to fetch from.
     * @param theAuthorisation authorisation instance
     * @param selectorParser selector parser instance
     */
    public FetchTopicsService(
        TopicTree topicTree,
        Authorisation theAuthorisation,
        ServerTopicSelectorParser selectorParser,
        BranchMappingQuery branchMappings
    ) {
        this.theTopicTree = topicTree;
        this.theAuthorisation = theAuthorisation;
        this.theSelectorParser = selectorParser;
        this.branchMappings = branchMappings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequest(
        InternalClient client,
        FetchQuery request,
        ServiceCallback<FetchQueryResult> callback
    ) {
        // The selector is parsed and access-checked before any tree walk, so a bad expression
        // costs nothing beyond the parse.
        String selectorExpression = request.getSelector();

        InternalTopicSelector selector;

        try {
            // checkAccess returns its argument, so the parse and the permission check chain into
            // one assignment.
            selector = checkAccess(theSelectorParser.parse(selectorExpression));
        }
        catch (final IllegalArgumentException e) {
            // An IllegalArgumentException from either the parse or the check fails the request
            // with this reason and the exception's message; no partial result is sent.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
            return;
        }

        // A fresh Query per request holds the mutable per-walk state, so the service itself keeps
        // no state between requests.
        Query query = new Query(client, selector, request);
        callback.respond(query.runQuery());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Calculates the result cost for a single topic.
     *
     * @param topic the topic node
     * @param topicSpecification the topic
     * @param valueCost the value cost
     * @param topicProperties the topic properties container for cost calculation
     * @param sizeCost the topic size cost
     * @return The calculated cost
     */
    private static int topicCost(
        TopicNode topic,
        Topic topicSpecification,
        int valueCost,
        TopicProperties topicProperties,
        int sizeCost
    ) {
        // Sums the path length, the value and size costs, the properties cost and fixed per-entry
        // constants, giving the bytes one entry adds to the result. For example, path "a/b" (3)
        // with no value, no properties and a size cost of 1 gives 3+6+0+1+0+4+1 = 15.
        return
            topic.getPath().length() +
                6 +
                valueCost +
                1 +
                topicProperties.cost(topicSpecification.getTopicSpecification()) +
                4 +
                sizeCost;
    }

    /**
     * Calculates the value cost.
     *
     * @param withValues include the topic values
     * @param sourceTopic the topic
     * @return The calculated cost
     */
    private static int valueCost(boolean withValues, SourceTopic sourceTopic) {
        // Values count only when requested; a topic with no retained value adds nothing even then.
        if (withValues) {
            IBytes value = sourceTopic.getRetainedBinaryValue();
            // A 10-byte retained value costs 15.
            return value != null ? value.length() + 5 : 0;
        }
        return 0;
    }

    /**
     * Calculates the cost of the size information of a topic.
     *
     * @param withSizes include the topic sizes
     * @param sourceTopic the topic
     * @param protocolVersion the protocol version the topic information are serialized to
     * @return The calculated cost
     */
    private static int sizeCost(
        boolean withSizes,
        SourceTopic sourceTopic,
        ProtocolVersion protocolVersion
    ) {
        // Clients older than protocol 28 get no size field at all, so it costs nothing.
        if (protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_28_VERSION)) {
            return 0;
        }
        else if (!withSizes) {
            // From protocol 28 a size field is always present; without sizes requested it costs 1
            // byte.
            return 1;
        }
        else {
            // With sizes requested, a time series topic costs 1+12 = 13 and any other type 1+4 =
            // 5.
            return 1 + (sourceTopic.getTopicType()== TopicType.TIME_SERIES ? 12 :4);
        }
    }

    /**
     * Requires SELECT_TOPIC on the selector's path prefix, the same permission and path that the
     * explicit check below uses.
     */
    @PathPermissions(
        value = PathPermission.SELECT_TOPIC,
        path = "$1.getPathPrefix()"
    )
    private static InternalTopicSelector checkAccess(InternalTopicSelector selector) {
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector.getPathPrefix());
        return selector;
    }

    /**
     * A single fetch topic Query.
     */
    private final class Query {

        /**
         * The requesting client; it drives session path mapping, authorisation and the protocol
         * version.
         */
        private final InternalClient client;
        private final InternalTopicSelector selector;
        private final FetchQuery request;
        /**
         * Path bounds of the walk, fixed at construction from the request's fetch range.
         */
        private final TreeRange range;
        private final ProtocolVersion protocolVersion;
        /**
         * Written by TopicFilter for each tested node and read afterwards by SizeFilter and
         * TopicResultCollector. It may hold the mapped target of a session path rather than the
         * node itself.
         */
        private SourceTopic sourceTopic;


        private Query(
            InternalClient client,
            InternalTopicSelector selector,
            FetchQuery request) {
            this.client = client;
            this.selector = selector;
            this.request = request;
            this.protocolVersion = client.getProtocolVersion();

            FetchRange fetchRange = request.getRange();
            // Starts from the whole tree; an unbounded fetch range leaves it so.
            TreeRange treeRange = TreeRange.TREE;
            if (!fetchRange.equals(FetchRange.UNBOUNDED)) {
                FetchRange.Limit from = fetchRange.from();
                if (from != null) {
                    // An inclusive lower limit starts at the path itself; an exclusive one starts
                    // just after it.
                    treeRange = from.includesPath() ? treeRange.from(from.path()) : treeRange.after(from.path());
                }
                FetchRange.Limit to = fetchRange.to();
                if (to != null) {
                    // An inclusive upper limit ends at the path itself; an exclusive one ends just
                    // before it.
                    treeRange = to.includesPath() ? treeRange.until(to.path()) : treeRange.before(to.path());
                }
            }
            this.range = treeRange;
        }


        private FetchQueryResult runQuery() {
            // When properties are not requested, the null implementation makes every property cost
            // zero and returns an empty list.
            TopicProperties topicProperties = request.isWithProperties() ?
                new TopicPropertiesImpl() :
                NULL_TOPIC_PROPERTIES;

            // The type and authorisation predicate comes first because it sets sourceTopic, which
            // the later filters read.
            TreeFilter<TopicNode> filter = TreeFilter.predicateFilter(new TopicFilter());

            int deepBranchDepth = request.getDeepBranchDepth();

            // Integer.MAX_VALUE means no deep-branch restriction, so that filter is left out.
            if (deepBranchDepth != Integer.MAX_VALUE) {
                filter = filter.and(TreeFilter.limitDeepBranches(deepBranchDepth, request.getDeepBranchLimit()));
            }

            // The size budget is checked before the count filter, so a topic that would exceed the
            // maximum result size does not use up a count slot.
            filter = filter.and(new SizeFilter(topicProperties));

            int limit = request.getLimit();

            if (limit != Integer.MAX_VALUE) {
                // The sign of limit only selects the walk direction; the count itself is its
                // absolute value, so -5 keeps at most 5 topics.
                filter = filter.and(TreeFilter.countFilter(Math.abs(limit)));
            }

            TopicResultCollector collector = new TopicResultCollector(topicProperties);
            List<FetchTopicResult> results;

            // If limit is negative, do a reverse fetch
            if (limit < 0) {
                // A negative limit walks the range backwards, and the collected list is reversed
                // before it is returned.
                selector.reverseSelectFrom(theTopicTree, range, filter, collector);
                results = collector.getResults();
                Collections.reverse(results);
            }
            else {
                selector.selectFrom(theTopicTree, range, filter, collector);
                results = collector.getResults();
            }

            // The more flag is set if any filter reported its limit or the collector dropped an
            // entry for going over the size budget.
            return FetchQueryResult.createServerResult(
                topicProperties.serialisedProperties(),
                results,
                filter.limitReached() || collector.hasMore()
            );
        }

        /**
         * Filter for the selection of topics.
         *
         */
        private final class TopicFilter implements Predicate<TopicNode> {

            /**
             * Returns true only for nodes that resolve to a source topic, have a requested type,
             * are readable by the client and are not excluded unpublished references.
             */
            @Override
            public boolean test(TopicNode node) {

                // A session path is judged by its mapped target for this client; if there is no
                // source topic target, the node is rejected.
                if (node.isPotentialSessionPath()) {
                    Topic target = branchMappings.targetFor(node.getPath(), client);
                    if (target instanceof SourceTopic) {
                        sourceTopic = (SourceTopic) target;
                    }
                    else {
                        return false;
                    }
                }
                else if (node instanceof SourceTopic) {
                    sourceTopic = (SourceTopic) node;
                }
                else {
                    // Nodes that are not source topics, such as plain branch nodes, never appear
                    // in results.
                    return false;
                }

                // The type, authorisation and reference checks all read the sourceTopic just
                // assigned. Authorisation uses the node's own path even when the topic is a mapped
                // target.
                if (isSelectedTopicType() &&
                    isAuthorised(node.getPath(), sourceTopic) &&
                    filterUnpublishedReferences()) {
                    return true;
                }
                return false;
            }

            /**
             * Access is granted if the topic authorises the client's principal; otherwise the
             * client needs READ_TOPIC on the path.
             */
            private boolean isAuthorised(String path, BasicTopic source) {
                return (source.isPrincipalAuthorised(client)) ||
                    theAuthorisation.hasPathAccess(client, READ_TOPIC_PERMISSIONS, path);
            }

            private boolean isSelectedTopicType() {
                final Set<TopicType> topicTypes = request.getTopicTypes();

                // For clients on protocol 20 or later, a time series topic also matches when the
                // topic type of its event value type property is requested. For example, a request
                // for {DOUBLE} matches a time series whose events convert to DOUBLE.
                if (sourceTopic.getTopicType() == TopicType.TIME_SERIES &&
                    client.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_20_VERSION)) {
                    return topicTypes.contains(TopicType.TIME_SERIES) || topicTypes.contains(
                        DataTypesImpl.toTopicType((String) sourceTopic.getTopicSpecification()
                            .getProperties()
                            .get("TIME_SERIES_EVENT_VALUE_TYPE")));
                }


                return topicTypes.contains(sourceTopic.getTopicType());
            }

            private boolean filterUnpublishedReferences() {
                // Unpublished references are excluded unless the request asks for unpublished
                // delayed topics. In that case, the client must also be authorised for the matched
                // source topic, checked at that topic's own path.
                if (sourceTopic.getTopicState().isUnpublishedReference()) {
                    if (request.isWithUnpublishedDelayedTopics()) {
                        ReferenceSource matchedTopic =
                            ((DerivedReferenceTopic) sourceTopic).getMatchedTopic();
                        return isAuthorised(matchedTopic.getPath(), matchedTopic);
                    }

                    return false;
                }

                return true;
            }
        }

        /**
         * Keeps a running byte total for the accepted topics and stops the walk once the next
         * topic would push the total past the request's maximum result size.
         */
        private final class SizeFilter extends TreeFilter<TopicNode> {

            private final TopicProperties topicProperties;
            private int accepted;
            private boolean reachedLimit;

            private SizeFilter(TopicProperties topicProperties) {
                this.topicProperties = topicProperties;
                // The total starts at the fixed result overhead, so an empty result already costs
                // 26.
                accepted = RESULT_OVERHEAD;
            }

            @Override
            public TestResult test(TopicNode topic, int depth) {
                // Only the prospective total is computed here; the total is updated in accumulate,
                // after the topic is accepted.
                int newCost =
                    accepted +
                        FetchTopicsService.topicCost(
                            topic,
                            sourceTopic,
                            FetchTopicsService.valueCost(request.isWithValues(), sourceTopic),
                            topicProperties,
                            FetchTopicsService.sizeCost(request.isWithSizes(), sourceTopic, protocolVersion)
                        );
                // With a maximum of 40 and a running total of 26, a 15-byte topic gives 41 and
                // reports the limit reached.
                if (newCost <= request.getMaximumResultSize()) {
                    return TestResult.ACCEPT;
                }
                else {
                    reachedLimit = true;
                    return TestResult.LIMIT_REACHED;
                }
            }

            @Override
            public void accumulate(TopicNode topic, int depth) {
                accepted +=
                    FetchTopicsService.topicCost(
                        topic,
                        sourceTopic,
                        FetchTopicsService.valueCost(request.isWithValues(), sourceTopic),
                        topicProperties,
                        FetchTopicsService.sizeCost(request.isWithSizes(), sourceTopic, protocolVersion)
                    );
            }

            @Override
            public void reset() {
                // Restores the starting state so the filter can be reused for another walk.
                accepted = RESULT_OVERHEAD;
                reachedLimit = false;
            }

            @Override
            public boolean limitReached() {
                return reachedLimit;
            }
        }

        /**
         * Builds the result entries and, as a second guard, keeps its own running size so that
         * entries which would exceed the maximum result size are dropped.
         */
        private final class TopicResultCollector implements Consumer<TopicNode> {

            private final TopicProperties topicProperties;
            private final List<FetchTopicResult> results = new ArrayList<>();
            private int accumulatedSize = RESULT_OVERHEAD;
            private boolean hasMore = false;

            private TopicResultCollector(TopicProperties topicProperties) {
                this.topicProperties = topicProperties;
            }

            @Override
            public void accept(TopicNode t) {
                // Removed topics are skipped without adding to the size or to the results.
                if (!sourceTopic.isRemoved()) {
                    // The cost is taken before createTopicResult registers the properties, so only
                    // the first topic with a given property map pays for those bytes.
                    accumulatedSize +=
                        FetchTopicsService.topicCost(
                            t,
                            sourceTopic,
                            FetchTopicsService.valueCost(request.isWithValues(), sourceTopic),
                            topicProperties,
                            FetchTopicsService.sizeCost(request.isWithSizes(), sourceTopic, protocolVersion)
                        );

                    // Each topic adds a cost of at least 11, so the total only grows; once an
                    // entry is dropped, every later one is dropped too and hasMore stays set.
                    if (accumulatedSize <= request.getMaximumResultSize()) {
                        results.add(createTopicResult(t));
                    }
                    else {
                        hasMore = true;
                    }

                }
            }

            private FetchTopicResult createTopicResult(TopicNode t) {
                // The properties field holds an index into the shared serialised list rather than
                // the properties themselves.
                return new FetchTopicResult(
                    t.getPath(),
                    sourceTopic.getTopicType(),
                    request.isWithValues() ? sourceTopic.getRetainedBinaryValue() : null,
                    topicProperties.add(sourceTopic.getTopicSpecification()),
                    request.isWithSizes() ? sourceTopic.getSizeInfo() : FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO
                );
            }

            private List<FetchTopicResult> getResults() {
                return results;
            }

            private boolean hasMore() {
                return hasMore;
            }
        }

    }

    /**
     * Collects each distinct set of topic properties once, so that results can refer to them by
     * index and the size cost counts them only once.
     */
    private interface TopicProperties {

        /**
         * Add topic properties to the collection.
         *
         * @param topicSpecification The topic details.
         * @return The index of the topic specification in the collection of topic specifications.
         */
        int add(InternalTopicSpecification topicSpecification);

        /**
         * Get the collected serialised properties.
         *
         * @return The serialised properties.
         */
        List<IBytes> serialisedProperties();

        /**
         * Get the cost for the properties.
         *
         * @param topicSpecification the specification of the topic which properties have to be stored
         * @return the cost for adding the properties
         */
        int cost(InternalTopicSpecification topicSpecification);
    }

    /**
     * Deduplicates by property map equality: topics A and C with equal maps both get index 0, and
     * a topic B with a different map gets index 1.
     */
    private static final class TopicPropertiesImpl implements TopicProperties {

        private final List<IBytes> propertiesList  = new ArrayList<>();
        private final Map<Map<String, String>, Integer> propertiesIndexMap = new HashMap<>();

        @Override
        public int add(InternalTopicSpecification topicSpecification) {
            final Map<String, String> specProperties = topicSpecification.getProperties();
            // The serialised form is appended only when the map is first seen, so the list index
            // and the map entry stay in step.
            return propertiesIndexMap.computeIfAbsent(
                    specProperties,
                    pm -> {
                        propertiesList.add(topicSpecification.getSerialisedProperties());
                        return propertiesList.size() - 1;
                    }
                )
                .intValue();
        }

        @Override
        public List<IBytes> serialisedProperties() {
            // Returns the live list, which holds entries in the order their maps were first added.
            return propertiesList;
        }

        @Override
        public int cost(InternalTopicSpecification specification) {
            // Properties already collected are free; new ones cost their serialised length.
            if (propertiesIndexMap.containsKey(specification.getProperties())) {
                return 0;
            }
            else {
                return specification.getSerialisedProperties().length();
            }
        }
    }

    /**
     * Ignores properties: add always yields index 0, every cost is zero and the serialised list is
     * empty.
     */
    private static final class NullTopicProperties implements TopicProperties {

        @Override
        public int add(InternalTopicSpecification topicSpecification) {
            return 0;
        }

        @Override
        public List<IBytes> serialisedProperties() {
            return Collections.emptyList();
        }

        @Override
        public int cost(InternalTopicSpecification topicSpecification) {
            return 0;
        }
    }

    /**
     * Permission set checked by checkAccess on the selector's path prefix.
     */
    private static final ImmutableEnumSet SELECT_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);
    @SuppressWarnings("PMD")
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;
}
