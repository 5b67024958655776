package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.receiver.Service;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * A service to handle fetches for topics.
 */
@Immutable
public final class FetchTopicsService
    implements Service<FetchQuery, FetchQueryResult, InternalClient> {

    /** Base overhead for a fetch result */
    private static final int RESULT_OVERHEAD = 26;

    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private static final ImmutableEnumSet<PathPermission> SELECT_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    private static final TopicProperties NULL_TOPIC_PROPERTIES =
        new NullTopicProperties();

    private final TopicTree theTopicTree;
    private final Authorisation theAuthorisation;
    private final ServerTopicSelectorParser theSelectorParser;
    private final BranchMappingQuery branchMappings;

    /**
     * Constructor.
     */
    public FetchTopicsService(
        TopicTree topicTree,
        Authorisation authorisation,
        ServerTopicSelectorParser selectorParser,
        BranchMappingQuery branchMappings) {
        theTopicTree = topicTree;
        theAuthorisation = authorisation;
        theSelectorParser = selectorParser;
        this.branchMappings = branchMappings;
    }

    @SuppressWarnings("FutureReturnValueIgnored")
    @Override
    public CompletionStage<FetchQueryResult> onRequest(
        InternalClient client,
        FetchQuery request) {

        // Parse failures come back as a failed stage rather than being thrown to the caller. The
        // query itself runs synchronously, so the stage is already complete when it is returned.
        final String selectorExpression = request.getSelector();

        final InternalTopicSelector selector;
        try {
            selector = checkAccess(
                theSelectorParser.parse(selectorExpression));
        }
        catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(e);
        }

        final Query query = new Query(client, selector, request);
        return CompletableFuture.completedFuture(query.runQuery());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Requires SELECT_TOPIC on the selector before any part of the tree is visited. Per-topic
     * READ_TOPIC checks happen later, in TopicFilter.
     */
    private static InternalTopicSelector checkAccess(
        @PathPermissions(PathPermission.SELECT_TOPIC) InternalTopicSelector selector) {

        AccessControl.check(
            SELECT_TOPIC_PERMISSIONS,
            selector);

        return selector;
    }

    /**
     * Calculates the cost (in bytes) of a single topic and its associated data.
     *
     * @param topic the topic
     * @param specificationTopic the topic to get the specification for
     * @param valueCost the cost of adding any value to the response
     * @param topicProperties the accumulator for the topic's properties
     * @param sizeCost the cost of adding any size info to the response
     *
     * @return the cost
     */
    private static int topicCost(
        TopicNode topic,
        Topic specificationTopic,
        int valueCost,
        TopicProperties topicProperties,
        int sizeCost) {
        // Worked example: path "a/b", no value, no new properties, protocol earlier than 28 gives
        // 3 + 5 + 1 + 0 + 1 + 0 + 4 + 0 = 14 bytes.
        return // Length of topic path string
            topic.getPath().length()
                // String length (4 byte) + Null character (1 byte)
                + 5
                // Topic type (1 byte)
                + 1
                // Value (if required)
                + valueCost
                // Credentials (1 byte)
                + 1
                // Properties
                + topicProperties.cost(specificationTopic.getTopicSpecification())
                // Properties index
                + 4
                // Topic size info
                + sizeCost;
    }

    /**
     * Calculates the cost for adding a topic's value to a fetch result
     * @param withValues whether values have been requested
     * @param sourceTopic source topic
     *
     * @return the cost (in bytes) for adding a topic value
     */
    private static int valueCost(
        boolean withValues,
        SourceTopic sourceTopic) {
        // A topic with no retained value costs nothing even when values are requested. A 10-byte
        // value costs 15.
        if (withValues) {
            final IBytes value = sourceTopic.getRetainedBinaryValue();
            return  value != null
                ? value.length()
                + 5 // Binary length int + null character
                : 0;
        }
        return 0;
    }

    /**
     * Calculates the cost for adding a topic's sizes to a fetch result
     * @param withSizes whether sizes have been explicitly requested
     * @param sourceTopic source topic
     * @param protocolVersion protocol version
     *
     * @return the cost (in bytes) for adding size information
     */
    private static int sizeCost(
        boolean withSizes,
        SourceTopic sourceTopic,
        ProtocolVersion protocolVersion) {
        // Earlier protocols carry no size field at all, so nothing is charged.
        if (protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_28_VERSION)) {
            return 0;
        }
        if (!withSizes) {
            // One byte is always charged to mark that no size info follows. With sizes, a time
            // series topic costs 13 and any other topic costs 5.
            return 1;
        }
        return 1 + ((sourceTopic.getTopicType() == TopicType.TIME_SERIES)
            ? 12
            : 4);
    }

    //------------------------------------------------------------------------

    /**
     * An interface representing a visitor to build up a list of topic properties.
     */
    private interface TopicProperties {
        /**
         * Adds properties to the collection of topic properties in the result.
         * @param specification the specification to get the properties from
         * @return the index of the properties object in the list of properties for the response
         */
        int add(InternalTopicSpecification specification);

        /**
         * Returns the serialised properties to send to the client as part of the response.
         *
         * @return the serialised properties.
         */
        List<IBytes> serialisedProperties();

        /**
         * Returns the cost of adding a topic's properties to a fetch response.
         * <p>
         * If a topic's properties have already been seen by the receiver of a request so far, then
         * they will only be sent to them as an reference to their properties already sent, so a cost
         * of 0 is returned.
         * </p>
         * @param specification the specification
         * @return the cost
         */
        int cost(InternalTopicSpecification specification);
    }

    /**
     * An implementation of TopicProperties which actually collects the properties.
     */
    private static final class TopicPropertiesImpl implements TopicProperties {

        /** The list of properties added - ordering is preserved for indexing */
        private final List<IBytes> propertiesList = new ArrayList<>();

        /** A map of preserved properties (object value) and the index of the properties within propertiesList */
        private final Map<Map<String, String>, Integer> propertiesIndexMap = new HashMap<>();

        @Override
        public int add(InternalTopicSpecification specification) {
            Map<String, String> specProperties = specification.getProperties();
            // Properties are deduplicated by map equality, so topics with equal properties share
            // one serialised entry. The index is the entry's position in propertiesList, which is
            // only appended to here.
            return propertiesIndexMap.computeIfAbsent(specProperties, propertiesKey -> {
                propertiesList.add(specification.getSerialisedProperties());
                return propertiesList.size() - 1;
            });
        }

        @Override
        public List<IBytes> serialisedProperties() {
            return propertiesList;
        }

        @Override
        public int cost(InternalTopicSpecification specification) {
            // Already-added properties are free because the result just refers back to their
            // index. A set is only added once its topic is collected, so the cost checks made
            // before that charge it in full.
            if (propertiesIndexMap.containsKey(specification.getProperties())) {
                return 0;
            }
            return specification.getSerialisedProperties().length();
        }
    }

    /**
     * An implementation of TopicProperties which does not actually collect any properties.
     */
    private static final class NullTopicProperties implements TopicProperties {

        /**
         * With properties not requested, every topic gets index 0 and no properties cost anything.
         */
        @Override
        public int add(InternalTopicSpecification specification) {
            return 0;
        }

        @Override
        public List<IBytes> serialisedProperties() {
            return Collections.emptyList();
        }

        @Override
        public int cost(InternalTopicSpecification specification) {
            return 0;
        }
    }

    //------------------------------------------------------------------------

    /**
     * A class which actually runs the query.
     */
    private final class Query {
        private final InternalClient client;
        private final InternalTopicSelector selector;
        private final FetchQuery request;
        private final TreeRange range;
        private final ProtocolVersion protocolVersion;

        /**
         * Set by TopicFilter for each node and then read by SizeFilter and TopicResultCollector
         * for that same node. This only holds because TopicFilter is the first filter in the
         * chain. A Query serves a single request, so this state is never shared between requests.
         */
        private SourceTopic sourceTopic;

        private Query(
            InternalClient client,
            InternalTopicSelector selector,
            FetchQuery request) {

            this.client = client;
            this.selector = selector;
            this.request = request;
            protocolVersion = client.getProtocolVersion();

            final FetchRange fetchRange = request.getRange();
            TreeRange treeRange = TreeRange.TREE;
            // An unbounded range keeps the whole tree. An inclusive lower limit maps to from and
            // an exclusive one to after. An inclusive upper limit maps to until and an exclusive
            // one to before.
            if (!fetchRange.equals(FetchRange.UNBOUNDED)) {
                final FetchRange.Limit from = fetchRange.from();
                if (from != null) {
                    treeRange = from.includesPath()
                        ? treeRange.from(from.path())
                        : treeRange.after(from.path());
                }
                final FetchRange.Limit to = fetchRange.to();
                if (to != null) {
                    treeRange = to.includesPath()
                        ? treeRange.until(to.path())
                        : treeRange.before(to.path());
                }
            }
            range = treeRange;
        }

        private FetchQueryResult runQuery() {
            final TopicProperties topicProperties = request.isWithProperties()
                ? new TopicPropertiesImpl()
                : NULL_TOPIC_PROPERTIES;
            @SuppressWarnings("PMD.LinguisticNaming")
            TreeFilter<TopicNode> filter = TreeFilter.predicateFilter(new TopicFilter());
            final int deepBranchDepth = request.getDeepBranchDepth();
            // Integer.MAX_VALUE means no deep-branch limit was requested.
            if (deepBranchDepth != Integer.MAX_VALUE) {
                filter = filter.and(
                    TreeFilter.limitDeepBranches(
                        deepBranchDepth,
                        request.getDeepBranchLimit()));
            }
            // SizeFilter must come after TopicFilter, because it reads the sourceTopic that
            // TopicFilter sets.
            filter = filter.and(new SizeFilter(topicProperties));

            final int limit = request.getLimit();
            // A negative limit asks for that many topics counted from the end of the range. For
            // example, -5 keeps the last five.
            if (limit != Integer.MAX_VALUE) {
                filter = filter.and(TreeFilter.countFilter(Math.abs(limit)));
            }

            final TopicResultCollector collector = new TopicResultCollector(topicProperties);

            final List<FetchTopicResult> results;
            // Reverse selection collects topics from the end backwards. Reversing the list
            // restores ascending path order.
            if (limit < 0) {
                selector.reverseSelectFrom(
                    theTopicTree,
                    range,
                    filter,
                    collector);
                results = collector.getResults();
                Collections.reverse(results);
            }
            else {
                selector.selectFrom(
                    theTopicTree,
                    range,
                    filter,
                    collector);
                results = collector.getResults();
            }

            // More results exist if any filter stopped at its limit or the collector dropped a
            // topic for size.
            return FetchQueryResult.createServerResult(
                topicProperties.serialisedProperties(),
                results,
                filter.limitReached() || collector.hasMore());
        }

        private final class TopicFilter implements Predicate<TopicNode> {

            @Override
            public boolean test(TopicNode node) {
                // Session paths are resolved to their target for this client. Only SourceTopic
                // nodes or targets are ever returned.
                if (node.isPotentialSessionPath()) {
                    Topic target = branchMappings.targetFor(node.getPath(), client);
                    if (!(target instanceof SourceTopic)) {
                        return false;
                    }
                    sourceTopic = (SourceTopic) target;
                } else {
                    if (!(node instanceof SourceTopic)) {
                        return false;
                    }
                    sourceTopic = (SourceTopic) node;
                }
                // Authorisation is checked against the node's own path, not against the mapped
                // target's path.
                return isSelectedTopicType()
                            && isAuthorised(node.getPath(), sourceTopic)
                            && filterUnpublishedReferences();
            }

            private boolean isAuthorised(String path, BasicTopic source) {
                // Either the topic authorises the session's principal, or READ_TOPIC on the path
                // is enough.
                return source.isPrincipalAuthorised(client)
                        || theAuthorisation.hasPathAccess(
                                client,
                                READ_TOPIC_PERMISSIONS,
                                path);
            }

            private boolean isSelectedTopicType() {
                Set<TopicType> topicTypes = request.getTopicTypes();
                // For protocol 20 and later, a time series topic also matches when the topic type
                // of its event values is requested.
                if (sourceTopic.getTopicType() == TopicType.TIME_SERIES
                        && client.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_20_VERSION)) {
                    return topicTypes.contains(TopicType.TIME_SERIES)
                        || topicTypes.contains(
                            DataTypesImpl.toTopicType(
                                sourceTopic.getTopicSpecification().getProperties()
                                    .get("TIME_SERIES_EVENT_VALUE_TYPE")));
                }
                return topicTypes.contains(sourceTopic.getTopicType());
            }

            private boolean filterUnpublishedReferences() {
                // Unpublished reference topics are left out unless explicitly requested. Even
                // then, the session must be authorised for the matched source topic.
                if (!sourceTopic.getTopicState().isUnpublishedReference()) {
                    return true;
                }
                if (!request.isWithUnpublishedDelayedTopics()) {
                    return false;
                }
                ReferenceSource matchedTopic =
                    ((DerivedReferenceTopic) sourceTopic).getMatchedTopic();
                return isAuthorised(matchedTopic.getPath(), matchedTopic);
            }
        }

        private final class SizeFilter extends TreeFilter<TopicNode> {
            private final TopicProperties topicProperties;
            private int accepted;
            private boolean reachedLimit;

            /**
             * Starts at the fixed result overhead. Test never changes the total; only accumulate
             * adds to it.
             */
            private SizeFilter(TopicProperties topicProperties) {
                this.topicProperties = topicProperties;
                accepted = RESULT_OVERHEAD;
            }

            @Override
            public TreeFilter.TestResult test(TopicNode topic, int depth) {
                final int newCost =
                    accepted + topicCost(
                        topic,
                        sourceTopic,
                        valueCost(request.isWithValues(), sourceTopic),
                        topicProperties,
                        sizeCost(
                            request.isWithSizes(),
                            sourceTopic,
                            protocolVersion));
                // A topic that exactly fills the maximum result size is still accepted. Once one
                // has not fitted, no later topic is taken, so that the result ends where the next
                // page begins.
                if (!reachedLimit && newCost <= request.getMaximumResultSize()) {
                    return TreeFilter.TestResult.ACCEPT;
                }

                reachedLimit = true;
                return TreeFilter.TestResult.LIMIT_REACHED;
            }

            @Override
            public void accumulate(TopicNode topic, int depth) {
                accepted +=
                    topicCost(
                        topic,
                        sourceTopic,
                        valueCost(request.isWithValues(), sourceTopic),
                        topicProperties,
                        sizeCost(
                            request.isWithSizes(),
                            sourceTopic,
                            protocolVersion));
            }

            @Override
            public void reset() {
                // Both the running total and the limit flag go back to their starting state.
                accepted = RESULT_OVERHEAD;
                reachedLimit = false;
            }

            @Override
            public boolean limitReached() {
                return reachedLimit;
            }
        }

        private final class TopicResultCollector
            implements Consumer<TopicNode> {

            private final TopicProperties topicProperties;

            private final List<FetchTopicResult> results = new ArrayList<>();

            private int accumulatedSize = RESULT_OVERHEAD;

            private boolean hasMore = false;

            private TopicResultCollector(TopicProperties topicProperties) {
                this.topicProperties = topicProperties;
            }

            @Override
            public void accept(TopicNode topic) {
                // Removed topics are skipped and not charged.
                if (!sourceTopic.isRemoved()) {
                    // The size is tracked here separately from SizeFilter. Once this total exceeds
                    // the maximum it only grows, so every later topic is dropped and hasMore is
                    // set.
                    accumulatedSize +=
                        topicCost(
                            topic,
                            sourceTopic,
                            valueCost(request.isWithValues(), sourceTopic),
                            topicProperties,
                            sizeCost(
                                request.isWithSizes(),
                                sourceTopic,
                                protocolVersion));
                    if (accumulatedSize <= request.getMaximumResultSize()) {
                        results.add(createTopicResult(topic));
                    } else {
                        hasMore = true;
                    }
                }
            }

            private FetchTopicResult createTopicResult(TopicNode topic) {
                return new FetchTopicResult(
                    topic.getPath(),
                    sourceTopic.getTopicType(),
                    request.isWithValues() ? sourceTopic.getRetainedBinaryValue() : null,
                    topicProperties.add(sourceTopic.getTopicSpecification()),
                    request.isWithSizes() ? sourceTopic.getSizeInfo() : FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO);
            }

            private List<FetchTopicResult> getResults() {
                return results;
            }

            private boolean hasMore() {
                return hasMore;
            }
        }

    }

}
