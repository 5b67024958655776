/*
 * Maintains the server's topic tree: it adds, reuses, promotes and removes topics, attaches
 * reference topics produced by topic views, and keeps placeholder nodes for potential session
 * paths. An add takes theTopicsLock and looks for an existing node at the path. It then reuses or
 * removes any existing topic, builds the new topic through a PlainTopicFactory, attaches and logs
 * it with the recovery logger, broadcasts it to every multiplexer and registers any removal
 * policy. A removal marks topics removed, detaches them and their dependent reference topics from
 * the tree and id index, prunes emptied branches, logs the change and notifies the multiplexers,
 * after which topic views are asked to re-evaluate. Tree and index changes need theTopicsLock,
 * per-topic work also synchronises on each topic's lock(), and the try* methods use tryLock and
 * return false rather than wait.
 */
package com.dortaria.diffusion.api.internal.topic;

import static com.dortaria.diffusion.api.internal.topic.OperationType.APPLICATION;
import static com.dortaria.diffusion.api.internal.topic.OperationType.TOPIC_VIEW;
import static com.dortaria.diffusion.api.internal.topic.OperationType.TOPIC_VIEW_IMMEDIATE;
import static com.dortaria.diffusion.client.types.PathPermission.MODIFY_TOPIC;
import static com.dortaria.diffusion.client.types.PathPermission.READ_TOPIC;
import static com.dortaria.diffusion.client.types.PathPermission.UPDATE_TOPIC;
import static com.dortaria.diffusion.command.ErrorReasonException.incompatibleTimeSeriesTopicException;
import static com.dortaria.diffusion.java8.CompletableFutures.failedFuture;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;
import static com.dortaria.diffusion.utils.ServerPropertyUtils.encodeCreator;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Collections.singletonList;

import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.TopicImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.Replicate;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.sessiontrees.InternalBranchMapping;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsSource;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicNode;
import com.dortaria.diffusion.topics.TopicNodeImpl;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.TopicTreeNode;
import com.dortaria.diffusion.topics.delay.store.DelayQueueConsumer;
import com.dortaria.diffusion.topics.delay.store.DelayQueueException;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification.ConflationPolicy;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.DerivedTimeSeriesReferenceTopic;
import com.dortaria.diffusion.topics.views.Evaluator.EvaluateAdds;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.topics.views.management.TopicViewPreservedAdds;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Adds and removes topics.
 *
 */
@ThreadSafe
@SuppressWarnings("PMD.TooManyMethods")
public class TopicManagerImpl implements TopicServices, DelayedTopicServices {

    private static final Logger LOG = I18nLogger.getLogger(TopicManagerImpl.class);

    /**
     * Shared result of getTopicRemovalDetails for specifications without a REMOVAL property; it
     * carries no policy services, no policy and no remote origin.
     */
    private static final TopicRemovalDetails NULL_REMOVAL_DETAILS =
            new TopicRemovalDetails(null, null, null);

    /**
     * Single-permission sets handed to AccessControl and Authorisation. The MODIFY, ADD and
     * ADD_WITH_STATE sets all hold MODIFY_TOPIC, while the UPDATE and stream sets hold
     * UPDATE_TOPIC. Adding, replacing and removing are therefore decided by MODIFY_TOPIC, and
     * setting values or streaming by UPDATE_TOPIC.
     */
    private static final ImmutableEnumSet<PathPermission> MODIFY_TOPIC_PERMISSIONS
            = ImmutableEnumSet.of(MODIFY_TOPIC);

    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS
            = ImmutableEnumSet.of(READ_TOPIC);

    private static final ImmutableEnumSet<PathPermission> UPDATE_TOPIC_PERMISSIONS
            = ImmutableEnumSet.of(UPDATE_TOPIC);

    private static final ImmutableEnumSet<PathPermission> ADD_TOPIC_PERMISSIONS
            = ImmutableEnumSet.of(MODIFY_TOPIC);

    private static final ImmutableEnumSet<PathPermission> ADD_TOPIC_WITH_STATE_PERMISSIONS
            = ImmutableEnumSet.of(MODIFY_TOPIC);

    private static final ImmutableEnumSet<PathPermission> STREAM_SET_VALUE_PERMISSIONS
            = ImmutableEnumSet.of(UPDATE_TOPIC);

    private static final ImmutableEnumSet<PathPermission> STREAM_APPLY_DELTA_PERMISSIONS
            = ImmutableEnumSet.of(UPDATE_TOPIC);

    private final LicenceQuery licence;
    /**
     * Guards the topic tree, its node and id indexes and the calls into topicViewEvaluation.
     * Methods marked as needing it check this through assertThreadHasTopicsLock. Because it is
     * reentrant, the post-logging callback in bindTopicAsync can lock it even if the logger runs
     * that callback on the thread still inside addTopicAsync.
     */
    private final ReentrantLock theTopicsLock = new ReentrantLock();

    private final TopicContext theTopicContext;
    private final TopicFactory topicFactory;
    private final TopicRemovalManager topicRemovalManager;
    private final TopicRemovalPolicyServices topicRemovalPolicyServices;
    private final ServerTopicCount serverTopicCount;
    private final Authorisation theAuthorisation;
    private final ConstraintEvaluator constraintEvaluator;

    private final TopicViewEvaluation topicViewEvaluation;

    private final TopicMetricsSource topicMetricsSource;
    private final DelayStore delayStore;
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * When false, assertThreadHasTopicsLock passes even without theTopicsLock held. It is volatile
     * so a value set through setLockAssertionsEnabled is seen by every thread.
     */
    private volatile boolean lockAssertionsEnabled = true;
    private final TopicIdGenerator topicIdGenerator;
    private final BranchMappingQuery branchMappingQuery;
    /**
     * Queue of reference-topic adds and updates kept for topic views. It is built in the
     * constructor with this manager and the background pool, and is used by
     * updateOrAddPreservedReferenceTopic.
     */
    private final TopicViewPreservedAdds theTopicViewPreservedAdds;

    private final TopicTree topicTree;
    private final MultiplexerManager multiplexerManager;
    private final RecoveryLogger recoveryLogger;

    private final InternalTopicSpecificationFactory topicSpecificationFactory;

    /**
     * Constructor.
     *
     * @param topicContext                  the topic context
     * @param topicFactory                  the {@link TopicFactory} to use
     * @param topicSpecificationFactory     the factory to use for internal
     *                                      topic specifications
     * @param topicRemovalManager           topic removal manager
     * @param topicRemovalPolicyServices    services with which to create
     *                                      removal policies
     * @param serverTopicCount              the cache to maintain the topic
     *                                      count
     * @param licence                       the licence query service
     * @param authorisation                 the authorisation service
     * @param constraintEvaluator           the constraint evaluator
     * @param topicMetricsSource            the topic metrics source
     * @param topicViewEvaluation           the {@link TopicViewEvaluation}
     * @param delayStore                    the store of delayed references
     * @param threadPools                   the {@link CommonThreadPools}
     * @param topicIdGenerator              the {@link TopicIdGenerator}
     * @param branchMappingQuery            the {@link BranchMappingQuery}
     */
    public TopicManagerImpl(
            TopicContext topicContext,
            TopicFactory topicFactory,
            InternalTopicSpecificationFactory topicSpecificationFactory,
            TopicRemovalManager topicRemovalManager,
            TopicRemovalPolicyServices topicRemovalPolicyServices,
            ServerTopicCount serverTopicCount,
            LicenceQuery licence,
            Authorisation authorisation,
            ConstraintEvaluator constraintEvaluator,
            TopicMetricsSource topicMetricsSource,
            TopicViewEvaluation topicViewEvaluation,
            DelayStore delayStore,
            CommonThreadPools threadPools,
            TopicIdGenerator topicIdGenerator,
            BranchMappingQuery branchMappingQuery) {

        this.theTopicContext = topicContext;
        this.topicFactory = topicFactory;
        this.topicSpecificationFactory = topicSpecificationFactory;
        this.topicRemovalManager = topicRemovalManager;
        this.topicRemovalPolicyServices = topicRemovalPolicyServices;
        this.serverTopicCount = serverTopicCount;
        this.licence = licence;
        this.theAuthorisation = authorisation;
        this.constraintEvaluator = constraintEvaluator;
        this.topicViewEvaluation = topicViewEvaluation;
        this.topicMetricsSource = topicMetricsSource;
        this.delayStore = delayStore;
        this.topicIdGenerator = topicIdGenerator;
        this.branchMappingQuery = branchMappingQuery;

        // The background pool is fetched before the preserved-adds helper is built because that
        // helper is given the pool. scheduleRemoval later runs its work on the same pool. Tree,
        // multiplexer manager and recovery logger are read from the context once and kept in final
        // fields.
        backgroundThreadPool = threadPools.getBackgroundThreadPool();
        theTopicViewPreservedAdds =
                topicViewEvaluation.createTopicViewPreservedAdds(this, backgroundThreadPool);
        topicTree = topicContext.getTopicTree();
        multiplexerManager = topicContext.getMultiplexerManager();
        recoveryLogger = topicContext.getRecoveryLogger();
    }

    public final Pair<UniversalTopic, AddTopicResult> addTopic(
            String topicPath,
            OperationType operationType,
            TopicSpecification specification) throws TopicAddException, AccessDeniedException {
        // Synchronous add without a remote origin; it goes through the overridable
        // addTopicInternal, so subclasses can wrap the step.
        return addTopicInternal(topicPath, operationType, specification, null);
    }

    @Override
    public final Pair<UniversalTopic, AddTopicResult> addFanOutTopic(
            String topicPath,
            TopicSpecification specification,
            RemoteTopicOrigin remoteTopicOrigin) throws TopicAddException, AccessDeniedException {

        // Same as addTopic, but with the FANOUT operation type and the remote origin kept, so any
        // REMOVAL policy is tied to that origin.
        return addTopicInternal(topicPath, OperationType.FANOUT, specification, remoteTopicOrigin);
    }

    @Override
    public boolean isOwnerOrHasPermissions(
            AuthenticatedPrincipal principal,
            String path,
            ImmutableEnumSet<PathPermission> requiredPermissions) {
        // && binds tighter than ||, so a principal authorised on an existing topic passes without
        // path permissions. Where no topic exists at the path, the answer rests on path
        // permissions alone.
        final Topic topic = topicTree.findTopic(path);
        return topic != null && topic.isPrincipalAuthorised(principal)
            || theAuthorisation.hasPathAccess(principal, requiredPermissions, path);
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    protected Pair<UniversalTopic, AddTopicResult> addTopicInternal(
            String topicPath,
            OperationType operationType,
            TopicSpecification specification,
            RemoteTopicOrigin remoteTopicOrigin) throws TopicAddException, AccessDeniedException {
        try {
            // Topics added here are never flagged as replicated. Failures are logged at debug
            // level and rethrown unchanged, so callers still get the specific TopicAddException
            // subtype.
            final Pair<UniversalTopic, AddTopicResult> result = unconstrainedAddTopic(
                    topicPath,
                    operationType,
                    specification,
                    false,
                    remoteTopicOrigin);
            LOG.debug("Added topic {}", topicPath);
            return result;
        }
        catch (TopicAddException | AccessDeniedException ex) {
            LOG.debug("Failed to add topic {}", topicPath, ex);
            throw ex;
        }

    }

    protected final Pair<UniversalTopic, AddTopicResult> unconstrainedAddTopic(
            @PathPermissions(MODIFY_TOPIC)
                    String topicPath,
            OperationType operationType,
            TopicSpecification specification,
            boolean isReplicated,
            RemoteTopicOrigin remoteTopicOrigin)
            throws TopicAddException, AccessDeniedException {
        // The permission check runs before the initial state is derived from the operation type,
        // topic type and replication flag. TopicState.initialTopicState decides the state, for
        // example whether an APPLICATION add starts in an origin state.
        AccessControl.check(ADD_TOPIC_PERMISSIONS, topicPath);
        return unconstrainedAddTopic(topicPath,
                operationType,
                specification,
                TopicState.initialTopicState(operationType, specification.getType(), isReplicated), isReplicated,
                remoteTopicOrigin);
    }

    final Pair<UniversalTopic, AddTopicResult> unconstrainedAddTopic(
            @PathPermissions(MODIFY_TOPIC)
            String topicPath,
            OperationType operationType,
            TopicSpecification specification,
            TopicState initialTopicState,
            boolean isReplicated,
            RemoteTopicOrigin remoteTopicOrigin) throws TopicAddException, AccessDeniedException {
        // Entry point for callers that supply their own initial state; it checks MODIFY_TOPIC
        // again and adds with the Unconstrained constraint.
        AccessControl.check(ADD_TOPIC_WITH_STATE_PERMISSIONS, topicPath);

        return addTopic(
                topicPath,
                operationType,
                specification,
                Unconstrained.get(),
                initialTopicState,
                isReplicated,
                remoteTopicOrigin);
    }

    /**
     * Adds a _CREATOR property, encoding the current principal, only when a REMOVAL property
     * exists and no creator is set. Example: {REMOVAL=x} gains _CREATOR, while {} or {REMOVAL=x,
     * _CREATOR=y} come back unchanged. Since the creator becomes part of the specification, a
     * later add of the same path by another principal compares unequal, which
     * throwTopicExistsMismatchException tells apart with equalsIgnoringCreator.
     */
    private static TopicSpecification modifySpecification(TopicSpecification specification) {
        final Map<String, String> properties = specification.getProperties();

        // Add the creator property if there is not one already
        if (properties.containsKey("REMOVAL") && !properties.containsKey("_CREATOR")) {
            return specification.withProperty(
                    "_CREATOR",
                    encodeCreator(currentPrincipal()));
        }

        return specification;
    }

    @Override
    public TopicRemovalDetails getTopicRemovalDetails(
            String topicPath,
            Map<String, String> properties,
            RemoteTopicOrigin remoteTopicOrigin) throws TopicAddSpecificationException {
        // Only the REMOVAL property is read. A policy that fails to parse raises
        // TopicAddSpecificationException, and both add paths call this before taking
        // theTopicsLock, so a bad policy is rejected before the tree is touched.
        final String removalProperty = properties.get("REMOVAL");
        if (removalProperty != null) {
            final TopicRemovalPolicy removalPolicy =
                    topicRemovalPolicyServices.parsePolicy(topicPath, removalProperty);
            return new TopicRemovalDetails(topicRemovalPolicyServices, removalPolicy, remoteTopicOrigin);
        }

        return NULL_REMOVAL_DETAILS;
    }

    /**
     * Returns a factory that captures the specification, initial state and replication flag.
     * Creation is deferred until the caller knows which topic id and path to use.
     */
    private PlainTopicFactory plainTopicFactory(
            TopicSpecification specification,
            TopicState initialState,
            boolean isReplicated) {
        return
                (topicId, path, removalMonitor) -> topicFactory.newTopic(
                        topicId,
                        path,
                        initialState,
                        isReplicated,
                        specification,
                        removalMonitor);
    }

    private PlainTopicFactory plainTopicFactory(
            TopicSpecification specification,
            TopicState initialState,
            boolean isReplicated,
            IBytes value) {
        // Without a value the plain factory is used. With one, the topic is built with an
        // unpublished value, which bindTopicAsync later reads back as the pre-commit value to log
        // and publish.
        if (value == null) {
            return plainTopicFactory(specification, initialState, isReplicated);
        }

        return
                (topicId, path, removalMonitor) -> topicFactory.newTopicWithUnpublishedValue(
                        topicId,
                        path,
                        initialState,
                        isReplicated,
                        specification,
                        removalMonitor,
                        value);
    }

    /**
     * Replaces a non-topic node already at the path. An IdentifiedTopicNodeImpl keeps its topic id
     * and potential-session-path flag in the new topic, so session path selections made against
     * that id carry over. A plain node gets a fresh id.
     */
    private UniversalTopic createTopicAndReplaceNode(
            OperationType operationType,
            PlainTopicFactory factory,
            TopicNode node,
            TopicRemovalDetails removalDetails) throws TopicAddException,
                                                       NotPartitionOwnerException {
        final UniversalTopic topic;
        if (node instanceof IdentifiedTopicNodeImpl) {
            final IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) node;
            topic = factory.newTopic(identifiedTopicNode.getTopicId(), node.getPath(), removalDetails.createMonitor());
            topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
        }
        else {
            topic = factory.newTopic(topicIdGenerator.nextTopicId(), node.getPath(), removalDetails.createMonitor());
        }
        // The mutation swaps the old node for the topic inside bindTopic, after the licence check
        // and logging have succeeded.
        bindTopic(operationType, removalDetails, t -> replace(node, t), topic);

        return topic;
    }

    private UniversalTopic createTopicAndNodes(
            String path,
            final OperationType operationType,
            PlainTopicFactory factory,
            TopicRemovalDetails removalDetails) throws TopicAddException, NotPartitionOwnerException {
        // findParent runs before an id is drawn, so an invalid path fails without using up a topic
        // id.
        final Pair<TopicTreeNode, Queue<String>> nodeAndPaths = findParent(path);
        final UniversalTopic topic = factory.newTopic(topicIdGenerator.nextTopicId(), path, removalDetails.createMonitor());
        bindTopic(operationType, removalDetails, t -> addTopicToTree(nodeAndPaths, t), topic);

        return topic;
    }

    /**
     * Order matters. The licence limit is checked first, then the add is logged. If logging throws
     * NotPartitionOwnerException the tree is still untouched. The tree change and multiplexer
     * broadcast happen together under the topic's lock. Session paths and the removal manager
     * follow once that lock is released.
     */
    private void bindTopic(
        OperationType operationType, TopicRemovalDetails removalDetails,
        Consumer<Topic> mutation,
        UniversalTopic topic)
        throws TopicAddLicenseLimitException, NotPartitionOwnerException {
        if (!checkTopicCanBeAdded(operationType)) {
            throw new TopicAddLicenseLimitException();
        }

        // The synchronous path never creates topics with an unpublished value, so there is never a
        // pre-commit value that would need logging with the add.
        assert valueToLogIsNull(topic) : topic;
        recoveryLogger.addTopic(operationType, topic);

        synchronized (topic.lock()) {
            mutation.accept(topic);
            notifyAddOrAttach(topic);
        }
        markPotentialSessionPathsAndEvaluateSelections(topic);
        removalDetails.addToRemovalManager(topicRemovalManager, topic);
    }

    /**
     * The pre-commit value is read under the topic's lock so the check sees a consistent value.
     */
    private static boolean valueToLogIsNull(UniversalTopic topic) {
        synchronized (topic.lock()) {
            return initialValueToLog(topic) == null;
        }
    }

    /**
     * Same as createTopicAndReplaceNode, except that an invalid specification becomes a failed
     * stage instead of a thrown exception, since the caller returns a stage.
     */
    private CompletionStage<UniversalTopic> createTopicAndReplaceNodeAsync(
            final OperationType operationType,
            final PlainTopicFactory factory,
            final TopicNode node,
            final TopicRemovalDetails removalDetails,
            final IBytes initialValue) {
        final UniversalTopic topic;
        try {
            if (node instanceof IdentifiedTopicNodeImpl) {
                final IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) node;
                topic = factory.newTopic(identifiedTopicNode.getTopicId(), node.getPath(), removalDetails.createMonitor());
                topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
            }
            else {
                topic = factory.newTopic(topicIdGenerator.nextTopicId(), node.getPath(), removalDetails.createMonitor());
            }
        }
        catch (final TopicAddSpecificationException e) {
            return e.toApiFailedFuture();
        }

        // The stage completes with the topic once the add has been logged and the callback has
        // run.
        return bindTopicAsync(operationType, removalDetails, t -> replace(node, t), topic, initialValue)
                .thenApply(x -> topic);
    }

    private CompletionStage<UniversalTopic> createTopicAndNodesAsync(
        final String path,
        final OperationType operationType,
        final PlainTopicFactory factory,
        final TopicRemovalDetails removalDetails,
        final IBytes initialValue) {
        // Path validation and topic creation can both fail; either failure is returned as a failed
        // stage before anything is attached.
        final Pair<TopicTreeNode, Queue<String>> nodeAndPaths;
        final UniversalTopic topic;
        try {
            nodeAndPaths = findParent(path);
            topic = factory.newTopic(topicIdGenerator.nextTopicId(), path, removalDetails.createMonitor());
        }
        catch (final TopicAddSpecificationException | TopicAddInvalidPathException e) {
            return e.toApiFailedFuture();
        }

        return bindTopicAsync(operationType, removalDetails, t -> addTopicToTree(nodeAndPaths, t), topic, initialValue)
                .thenApply(x -> topic);
    }

    /**
     * Unlike bindTopic, the tree is changed before the add is logged. Multiplexer notification,
     * session-path marking, removal-manager registration and publishing the initial value all wait
     * for the logger's callback. A supplied value requires UPDATE_TOPIC on top of the MODIFY_TOPIC
     * already checked. requireUpdatePermission throws rather than returning a failed stage.
     */
    private CompletionStage<?> bindTopicAsync(
        final OperationType operationType,
        final TopicRemovalDetails removalDetails,
        final Consumer<Topic> mutation,
        final UniversalTopic topic,
        final IBytes initialValue) {
        if (!checkTopicCanBeAdded(operationType)) {
            return new TopicAddLicenseLimitException().toApiFailedFuture();
        }

        if (initialValue != null) {
            requireUpdatePermission(topic);
        }

        synchronized (topic.lock()) {
            mutation.accept(topic);
            IBytes initialValueToLog = initialValueToLog(topic);

            // If the topic already holds a pre-commit value, that value is both logged and
            // published. Otherwise the supplied value is published after logging without being
            // passed to the logger, and null means nothing is published.
            final IBytes valueToPublish = initialValueToLog != null ? initialValueToLog : initialValue;

            return
                recoveryLogger.addTopicAsync(
                        operationType,
                        topic,
                        initialValueToLog,
                        () -> {
                            // The callback can run after addTopicAsync has released theTopicsLock,
                            // so it locks again before touching multiplexers and session-path
                            // nodes.
                            theTopicsLock.lock();
                            try {
                                notifyAddOrAttach(topic);
                                markPotentialSessionPathsAndEvaluateSelections(topic);
                            }
                            finally {
                                theTopicsLock.unlock();
                            }
                            removalDetails.addToRemovalManager(topicRemovalManager, topic);
                            if (valueToPublish != null) {
                                topic.storeAndPublishInitialValue(operationType, valueToPublish);
                            }
                        });
        }
    }

    /**
     * Returns the value the topic holds but has not committed, or null; both add paths treat null
     * as no initial value to log.
     */
    @SuppressWarnings("unchecked")
    private static IBytes initialValueToLog(UniversalTopic topic) {
        return topic.getPreCommitBinaryValue();
    }

    /**
     * assertAndSetState works from the caller's view of the old state. A removed topic must never
     * change state, which the assertion checks.
     */
    protected static final void changeTopicState(UniversalTopic topic, TopicState oldState, TopicState nextState) {
        assert !topic.isRemoved() : topic;
        LOG.trace("promote({}, {}, {})", topic, oldState, nextState);
        topic.assertAndSetState(oldState, nextState);
    }

    // Note: must be called with theTopicsLock held
    private CompletionStage<?> logReusedTopicPromotionAsync(
            OperationType operationType,
            UniversalTopic topic,
            TopicState oldState,
            TopicState nextState,
            TopicRemovalDetails removalDetails) throws NotPartitionOwnerException {
        // reuseExistingTopicAsync never promotes a FILE_BLOCKED topic; it replaces such a topic
        // instead, and the assertion records that rule.
        assert oldState != TopicState.FILE_BLOCKED : topic;

        // The state changes before logging, so notifyMultiplexerOfPromotion reads nextState back
        // from the topic. Only a promotion to FANOUT registers with the removal manager here.
        changeTopicState(topic, oldState, nextState);
        if (nextState == TopicState.FANOUT) {
            removalDetails.addToRemovalManager(topicRemovalManager, topic);
        }

        return
                recoveryLogger.addMappingRecord(
                        operationType,
                        oldState,
                        topic,
                        notifyMultiplexerOfPromotion(topic, oldState));
    }

    /**
     * Builds the action the logger runs after the promotion is recorded; the action switches
     * multiplexer replication for the topic. Example: a replicated topic moving REPLICA→CLUSTER
     * enables replication, CLUSTER→REPLICA disables it, and APPLICATION→CLUSTER does nothing
     * because both are origins. Unreplicated topics always get a no-op.
     */
    private Runnable notifyMultiplexerOfPromotion(UniversalTopic topic, TopicState oldState) {
        final TopicState newState = topic.getTopicState();
        if (topic.isReplicated()) {
            // Enable replication when the topic becomes an origin and
            // disable it when the topic stops being one
            if (isOrigin(newState)) {
                if (!isOrigin(oldState)) {
                    return () ->
                        multiplexerManager.broadcast(state -> state.enableReplication(topic));
                }
            }
            else if (isOrigin(oldState)) {
                return () ->
                    multiplexerManager.broadcast(state -> state.disableReplication(topic));
            }
        }
        return () -> { };
    }

    /**
     * CLUSTER and APPLICATION are the only states counted as origins for replication.
     */
    private static boolean isOrigin(TopicState state) {
        return state == TopicState.CLUSTER || state == TopicState.APPLICATION;
    }

    /**
     * Create the requested reference topic.
     *
     * @param existingNode   an existing tree node at the reference topic path
     * @param path           the path of the reference topic
     * @param matchedTopic   the matched topic
     * @param initialState   the initial reference topic state
     * @param specification  the reference topic specification
     * @param topicView      the creating view
     * @param initialValue   the initial value to be stored in the created topic
     *                       if not {@code null}
     * @return the created reference topic
     * @throws TopicAddSpecificationException if the specification is invalid
     */
    private ReferenceTopic createReferenceTopic(
            TopicNode existingNode,
            String path,
            ReferenceSource matchedTopic,
            TopicState initialState,
            TopicSpecification specification,
            TopicViewModel topicView,
            IBytes initialValue
    ) throws TopicAddSpecificationException {
        // Builds the reference topic and sets its first value. An IdentifiedTopicNodeImpl at the
        // path gives up its id and session-path flag, as in createTopicAndReplaceNode.
        final ReferenceTopic topic;
        if (existingNode instanceof IdentifiedTopicNodeImpl) {
            final IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) existingNode;
            topic = topicFactory.newReferenceTopic(
                    identifiedTopicNode.getTopicId(),
                    path,
                    matchedTopic,
                    initialState,
                    specification,
                    topicView);
            topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
        }
        else {
            topic =
                topicFactory.newReferenceTopic(
                    topicIdGenerator.nextTopicId(),
                    path,
                    matchedTopic,
                    initialState,
                    specification,
                    topicView);
        }
        // A time-series reference over a time-series source is filled with every event from its
        // value topic. One over a single-value source is started from initialValue under the
        // view's principal. Any other reference just stores initialValue.
        if (topic instanceof TimeSeriesSource) {
            if (matchedTopic instanceof TimeSeriesSource) {
                ((TimeSeriesSource) topic.getValueTopic())
                    .allEvents()
                    .forEach(topic::initialiseValue);
            }
            else {
                ((DerivedTimeSeriesReferenceTopic) topic)
                    .initialiseFromValue(topicView.getAuthenticatedPrincipal().getPrincipal(), initialValue);
            }
        }
        else {
            topic.initialiseValue(initialValue);
        }
        return topic;
    }

    // Note: must be called with theTopicsLock held
    private void addTopicToTree(Pair<TopicTreeNode, Queue<String>> nodeAndPaths, Topic topic) {
        // The node is attached and indexed by path before the topic is added to the id index.
        addTopicNodeToTree(nodeAndPaths, topic);
        topicTree.addTopicToIdIndex(topic);
    }

    // Note: must be called with theTopicsLock held
    private void addTopicNodeToTree(Pair<TopicTreeNode, Queue<String>> nodeAndPaths, TopicNode topicNode) {
        // Example: adding a/b/c when only a exists. findParent gives (a, [a/b]), so the loop
        // creates plain node a/b under a, then c is attached under a/b. Each new node goes into
        // the path index.
        assertThreadHasTopicsLock();

        // Create the missing intermediate paths
        TopicTreeNode nextParentNode = nodeAndPaths.getFirst();
        for (String p : nodeAndPaths.getSecond()) {
            final TopicNode node = new TopicNodeImpl(p, theTopicContext);

            node.setParent(nextParentNode);
            nextParentNode.putChild(node);
            topicTree.addTopicNodeToIndex(node);

            nextParentNode = node;
        }

        // Now attach the requested node
        topicNode.setParent(nextParentNode);
        nextParentNode.putChild(topicNode);
        topicTree.addTopicNodeToIndex(topicNode);
    }

    /**
     * Check that the new topic can be created. Log an error if not.
     *
     * @param operationType the {@link OperationType} for the topic;
     *
     * @return true if the topic can be added.
     */
    private boolean checkTopicCanBeAdded(OperationType operationType) {
        // A limit of zero or less means no limit. Example: with limit 100 and 100 topics, an
        // APPLICATION add is refused, while a TOPIC_VIEW add still goes ahead because views are
        // exempt.
        final int limit = licence.getTopicLimit();
        if (limit > 0
                && shouldEnforceTopicLimitFor(operationType)
                && serverTopicCount.getTopicCount() >= limit) {
            LOG.error("LICENCE_TOPIC_SIZE_LIMIT_EXCEEDED", limit);
            return false;
        }
        return true;
    }

    /**
     * Operation types not listed, for example TOPIC_VIEW_IMMEDIATE, are rejected with
     * IllegalArgumentException rather than let through.
     */
    private static boolean shouldEnforceTopicLimitFor(OperationType operationType) {
        switch (operationType) {
        case APPLICATION:
        case FANOUT:
        case FILE_RECOVERY:
            return true;
        case TOPIC_VIEW:
        case CLUSTER_RECOVERY:
        case REPLICA:
            return false;
        default:
            throw new IllegalArgumentException("Unexpected operation type: " + operationType);
        }
    }

    // Note: must be called with theTopicsLock held
    private Pair<TopicTreeNode, Queue<String>> findParent(String path) throws TopicAddInvalidPathException {
        // Walks prefixes from longest to shortest and stops at the first node found. Missing
        // prefixes are pushed, so the deque lists them shortest first. Example: for a/b/c with
        // only a present, the result is (a, [a/b]). With nothing present it is (topicTree, [a,
        // a/b]), and addTopicNodeToTree creates them in that order.
        final Deque<String> subPaths = new ArrayDeque<>();
        for (int i = next(path, path.length()); i != -1; i = next(path, i)) {
            final String subPath = path.substring(0, i);
            final TopicNode parent = topicTree.findDescendant(subPath);
            if (parent != null) {
                return Pair.of(parent, subPaths);
            }

            subPaths.push(subPath);
        }

        return Pair.of(topicTree, subPaths);
    }

    /**
     * Returns the index of the previous '/' before from, or -1 when none is left. Empty parts are
     * rejected. Example: in a//b the second step finds the slash at from-1 and throws, a trailing
     * slash as in a/ fails on the first step, and an empty path fails at once because from is 0.
     */
    private static int next(String path, int from) throws TopicAddInvalidPathException {
        final int next = path.lastIndexOf('/', from - 1);

        if (from == 0 || next == from - 1) {
            throw new TopicAddInvalidPathException("Topic path '" + path + "' contains an empty part");
        }
        return next;
    }

    // Note: must be called with theTopicsLock held
    private void notifyAddOrAttach(Topic topic) {
        // Metrics are attached first so the broadcast event can carry them. The event type depends
        // on the kind of topic. DerivedReferenceTopic is tested before ReferenceTopic so derived
        // topics get the derived event. After the broadcast, any reference source is handed to
        // topic view evaluation to watch.
        topic.initialiseTopicMetrics(topicMetricsSource.metricsFor(topic));

        final List<String> topicParents = pathsToClosestTopicParent(topic);
        final TopicMetrics metrics = topic.getTopicMetrics();
        final Replicate replicate = calculateReplicate(topic);

        final BroadcastMultiplexerEvent op;

        if (topic instanceof DerivedReferenceTopic) {
            op = addMultiplexerDerivedTopic(
                    (DerivedReferenceTopic<?>) topic,
                    metrics,
                    replicate,
                    topicParents);
        }
        else if (topic instanceof ReferenceTopic) {
            op = addMultiplexerReferenceTopic(replicate, (ReferenceTopic) topic, metrics, topicParents);
        }
        else {
            ((UniversalTopic) topic).setTopicViewReady();
            op = state ->
                state.addTopic(
                        topic,
                        metrics,
                        topicParents,
                        replicate);
        }
        multiplexerManager.broadcast(op);

        if (topic instanceof ReferenceSource) {
            topicViewEvaluation.monitorLocalTopic((ReferenceSource) topic);
        }
    }

    private static BroadcastMultiplexerEvent addMultiplexerReferenceTopic(
            final Replicate replicate,
            final ReferenceTopic referenceTopic,
            final TopicMetrics metrics,
            final List<String> topicParents) {
        // Reference topics are never replicated; calculateReplicate must have produced
        // UNREPLICATED for them.
        assert replicate == Replicate.UNREPLICATED : replicate;
        final SourceTopic sourceTopic = (SourceTopic) referenceTopic.getValueTopic();
        return state -> state.addReferenceTopic(
                referenceTopic,
                sourceTopic,
                metrics,
                topicParents);
    }

    private BroadcastMultiplexerEvent addMultiplexerDerivedTopic(
            final DerivedReferenceTopic<?> referenceTopic,
            final TopicMetrics metrics,
            final Replicate replicate,
            final List<String> topicParents) {
        assert replicate == Replicate.UNREPLICATED : replicate;
        // The removal monitor sent with the derived topic belongs to the end of the reference
        // chain, found by resolveSubscriberCounter, not to the immediately matched topic.
        final BasicTopic subscriberCounter = resolveSubscriberCounter(referenceTopic.getMatchedTopic());
        final Function<MessageMultiplexerTopic, TopicLoadMessages> loadMessagesFactory =
                referenceTopic.getLoadMessagesFactory();

        return state -> state.addDerivedTopic(
                referenceTopic,
                subscriberCounter.getTopicRemovalMonitor(),
                metrics,
                topicParents,
                loadMessagesFactory::apply);
    }

    /**
     * Follows reference topics down their value topics until a remote or universal topic is
     * reached. Example: a derived topic over a reference topic over a universal topic resolves to
     * the universal topic. Any other source is cast to ReferenceTopic.
     */
    private ReferenceSource resolveSubscriberCounter(
            final ReferenceSource valueTopic) {
        if (valueTopic instanceof RemoteTopic || valueTopic instanceof UniversalTopic) {
            return valueTopic;
        }

        // Has to be a reference topic
        return resolveSubscriberCounter(((ReferenceTopic) valueTopic).getValueTopic());
    }

    /**
     * @param baseNode the topic node for which to search for parents in the path
     * @return the paths from the given base node to the parent node that is also a topic node
     */
    private static List<String> pathsToClosestTopicParent(TopicNode baseNode) {
        // Collects the paths of ancestors up to and including the nearest topic, stopping early at
        // the tree root. Example: if a is a topic, a/b a plain node and a/b/c the new topic, the
        // result is [a/b, a]. If the direct parent is a topic the result holds just that parent.
        final List<String> paths = new ArrayList<>();
        TopicTreeNode nextParentNode = baseNode.getParent();
        while (nextParentNode instanceof TopicNode) {
            final TopicNode nextParentTopicNode = (TopicNode) nextParentNode;

            paths.add(nextParentTopicNode.getPath());
            if (nextParentTopicNode instanceof Topic) {
                break;
            }

            nextParentNode = nextParentNode.getParent();
        }

        return paths;
    }

    @Override
    public CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
            final String path,
            final OperationType operationType,
            final TopicSpecification specification,
            final UpdateConstraint constraint,
            final IBytes initialValue) {
        // Public asynchronous add; topics added this way are never flagged as replicated.
        return addTopicAsync(path, operationType, specification, constraint, initialValue, false);
    }

    protected final CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
            final String path,
            final OperationType operationType,
            final TopicSpecification specification,
            final UpdateConstraint constraint,
            final IBytes value,
            final boolean isReplicated) {
        return withDebugLogging(
                "addAndSetTopic",
                addTopicAsync(
                        path,
                        operationType,
                        specification,
                        value,
                        constraint,
                        isReplicated));
    }

    @Override
    public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
            final String topicPath,
            final TopicSpecification specification,
            final UpdateConstraint constraint,
            final IBytes initialValue) {
        // Public form for unreplicated topics; -1 is passed for both partition and generation.
        return addTopicAndCreateUpdateStream(
                topicPath,
                specification,
                constraint,
                initialValue,
                false,
                -1,
                -1);
    }

    protected final CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
            final String path,
            final TopicSpecification specification,
            final UpdateConstraint constraint,
            final IBytes initialValue,
            final boolean isReplicated,
            final int partition,
            final int generation) {
        // Always adds with the APPLICATION operation type. Whether the topic was created or
        // already existed, a new update stream is opened on it. The response reports whether the
        // topic retains its value and whether conflation is anything but OFF.
        return withDebugLogging(
                "addTopicAndCreateUpdateStream",
                addTopicAsync(
                        path,
                        APPLICATION,
                        specification,
                        initialValue,
                        constraint,
                        isReplicated)
                    .thenApply(addResult -> {
                        final UniversalTopic topic = addResult.getFirst();
                        final UpdateStreamId streamId = topic.createUpdateStream(partition, generation);
                        final InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
                        return new UpdateStreamAddTopicResponse(
                            convertAddTopicResult(addResult.getSecond()),
                            streamId,
                            topicSpecification.retainsValue(),
                            topicSpecification.getConflationPolicy() != ConflationPolicy.OFF);
                    }));
    }

    /**
     * Every result other than CREATED is reported as EXISTS.
     */
    private static TopicCreationResult convertAddTopicResult(final AddTopicResult added) {
        return
            added == AddTopicResult.CREATED
                ? TopicCreationResult.CREATED
                : TopicCreationResult.EXISTS;
    }

    /**
     * Synchronous add used by unconstrainedAddTopic. Those callers have already run
     * AccessControl.check, and PermissionChecker.NULL_CHECK skips the checks made inside the reuse
     * step. The specification and removal details are settled before the lock is taken.
     */
    private Pair<UniversalTopic, AddTopicResult> addTopic(
            String path,
            OperationType operationType,
            TopicSpecification suppliedSpecification,
            UpdateConstraint constraint,
            TopicState initialState,
            boolean isReplicated,
            RemoteTopicOrigin remoteTopicOrigin)
            throws TopicAddException {
        final TopicSpecification specification = modifySpecification(suppliedSpecification);
        final TopicRemovalDetails removalDetails =
                getTopicRemovalDetails(path, specification.getProperties(), remoteTopicOrigin);

        theTopicsLock.lock();
        try {
            TopicNode existingNode = topicTree.findDescendant(path);
            if (existingNode instanceof Topic) {
                final Topic existingTopic = (Topic) existingNode;
                final Pair<Boolean, CompletionStage<?>> reuseExistingTopic =
                        reuseExistingTopicAsync(
                                path,
                                existingTopic,
                                operationType,
                                specification,
                                isReplicated,
                                constraint,
                                removalDetails,
                                PermissionChecker.NULL_CHECK);

                // Blocks, still holding theTopicsLock, until the promotion or removal is logged. A
                // repartition failure surfaces as NotPartitionOwnerException and is mapped below.
                waitForLogging(reuseExistingTopic.getSecond());

                if (reuseExistingTopic.getFirst()) {
                    return Pair.of((UniversalTopic) existingTopic, AddTopicResult.EXISTS);
                }
                // The existing topic has been removed. Removal may have replaced it with a plain
                // or identified node, or pruned the branch, so the path is looked up again.
                existingNode = topicTree.findDescendant(path);
            }
            else {
                // With no topic at the path, the constraint is evaluated against a null topic.
                checkConstraints(path, constraint, null);
            }

            final PlainTopicFactory factory = plainTopicFactory(specification, initialState, isReplicated);
            final UniversalTopic newTopic;
            // A leftover node at the path, such as a plain or identified node, is replaced;
            // otherwise the topic is created along with any missing ancestor nodes.
            if (existingNode != null) {
                newTopic = createTopicAndReplaceNode(operationType, factory, existingNode, removalDetails);
            }
            else {
                newTopic = createTopicAndNodes(path, operationType, factory, removalDetails);
            }

            return Pair.of(newTopic, AddTopicResult.CREATED);
        }
        catch (final NotPartitionOwnerException e) {
            // A lost partition during logging is reported to callers as a repartition failure of
            // this add.
            throw new TopicAddClusterRepartitionException(path);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    /**
     * Returns TRUE with a logging stage when the existing topic is kept, unchanged or promoted.
     * Returns FALSE when it has been removed and the caller must create a new one. Otherwise it
     * throws. The whole decision runs under the existing topic's lock, so its state cannot change
     * halfway through.
     */
    private Pair<Boolean, CompletionStage<?>> reuseExistingTopicAsync(
            final String path,
            final Topic existingTopic,
            final OperationType operationType,
            final TopicSpecification specification,
            final boolean isReplicated,
            final UpdateConstraint constraint,
            final TopicRemovalDetails removalDetails,
            final PermissionChecker permissionChecker)
            throws TopicAddException, NotPartitionOwnerException {
        synchronized (existingTopic.lock()) {
            final TopicState currentState = existingTopic.getTopicState();
            final TopicState nextState =
                    currentState.nextOnAddExists(operationType, specification.getType(), isReplicated);

            // No allowed transition from the current state for this operation. MODIFY_TOPIC is
            // checked before the incompatibility error, so a caller without it gets
            // AccessDeniedException instead.
            if (nextState == null) {
                permissionChecker.checkModifyPermission(path, theAuthorisation);
                throw new TopicAddExistsIncompatibleException(
                        "Topic " + path + " in state " + currentState + " cannot be replaced by " + operationType);
            }

            final InternalTopicSpecification<?> existingSpecification = existingTopic.getTopicSpecification();
            if (existingSpecification.equals(specification)) {
                final UniversalTopic universalTopic = (UniversalTopic) existingTopic;
                // Same specification and no state change: the add succeeds as EXISTS, subject to
                // UPDATE_TOPIC (or ownership) and the constraint measured against the existing
                // topic.
                if (currentState == nextState) {
                    permissionChecker.checkUpdatePermission(existingTopic, theAuthorisation);
                    checkConstraints(path, constraint, universalTopic);
                    return Pair.of(TRUE, CompletableFuture.completedFuture(null));
                }

                if (currentState != TopicState.FILE_BLOCKED) {
                    permissionChecker.checkUpdatePermission(existingTopic, theAuthorisation);
                    checkConstraints(path, constraint, universalTopic);
                    // When a replicated topic is reused during cluster recovery, uncommitted
                    // updates are rolled back before the promotion is logged.
                    if (universalTopic.isReplicated() && operationType == OperationType.CLUSTER_RECOVERY) {
                        universalTopic.rollbackUncommittedUpdates();
                    }
                    final CompletionStage<?> logResult =
                            logReusedTopicPromotionAsync(
                                    operationType,
                                    universalTopic,
                                    currentState,
                                    nextState,
                                    removalDetails);
                    return Pair.of(TRUE, logResult);
                }

                // Same specification on a FILE_BLOCKED topic: it is replaced, not promoted, so the
                // constraint is checked as if no topic existed.
                permissionChecker.checkModifyPermission(path, theAuthorisation);
                checkConstraints(path, constraint, null);
            }
            else {
                permissionChecker.checkModifyPermission(path, theAuthorisation);
                checkConstraints(path, constraint, null);

                // An APPLICATION add with a different specification that would leave the state
                // unchanged fails. Other operations, such as recoveries that change the state,
                // replace the topic instead.
                if (currentState == nextState && operationType == OperationType.APPLICATION) {
                    // We have different specification and are not promoting a topic - fail
                    throwTopicExistsMismatchException(existingSpecification, specification, path, currentState);
                }
            }

            final CompletionStage<?> logResult = removeExistingTopicAsync(existingTopic, operationType);
            // removeExistingTopicAsync leaves the topic in place when canRemove refuses it because
            // of its state, the caller's permission or a delayed removal, so that case is reported
            // as a mismatch.
            if (!existingTopic.isRemoved()) {
                throw new TopicAddExistsMismatchException(
                        "Topic '" + path + " already exists with a different specification in state " + currentState);
            }

            return Pair.of(FALSE, logResult);
        }
    }

    private static void throwTopicExistsMismatchException(
            InternalTopicSpecification<?> existingSpecification,
            TopicSpecification newSpecification,
            String path,
            TopicState currentState)
            throws TopicAddExistsMismatchException {
        // If the specifications differ only in _CREATOR, which modifySpecification adds, the error
        // and a warning say the creator differs rather than the specification.
        if (existingSpecification.equalsIgnoringCreator(newSpecification)) {
            LOG.warn("TOPIC_EXISTS_WITH_DIFFERENT_CREATOR", path);
            throw new TopicAddExistsMismatchException(
                    "Topic '" + path + "' owned by " + currentState +
                    " already exists with a different creator");
        }

        throw new TopicAddExistsMismatchException(
                "Topic '" + path + "' owned by " + currentState +
                " already exists with a different specification");
    }

    // Note: must be called with theTopicsLock held
    @SuppressWarnings("PMD.UnnecessaryBoxing")
    private CompletionStage<?> removeExistingTopicAsync(Topic topic, OperationType operationType) {
        // Reference topics go through removeReferenceTopic immediately, without updating session
        // paths or requesting re-evaluation, and report an already completed stage. Other topics
        // use the logged removal path, with the same two steps turned off.
        assertThreadHasTopicsLock();
        if (topic instanceof ReferenceTopic) {
            removeExistingReferenceTopic((ReferenceTopic) topic);
            return CompletableFuture.completedFuture(null);
        }

        return removeTopicAsync(topic, operationType, false, false);
    }

    private void checkConstraints(String path, UpdateConstraint constraint, UniversalTopic universalTopic)
            throws TopicAddConstraintFailureException {
        // A null topic means the constraint is tested as though nothing exists at the path.
        if (!constraintEvaluator.isSatisfied(constraint, universalTopic)) {
            throw new TopicAddConstraintFailureException(constraint, path);
        }
    }

    /**
     * Asynchronous counterpart of the synchronous addTopic. Most failures become failed stages,
     * reuse checks permissions with PERMISSION_CHECK, and an initial value may be set. It returns
     * while still holding the lock only long enough to start logging; the returned stage completes
     * later.
     */
    private CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
            final String path,
            final OperationType operationType,
            final TopicSpecification suppliedSpecification,
            final IBytes initialValue,
            final UpdateConstraint constraint,
            final boolean isReplicated) {
        final TopicSpecification specification = modifySpecification(suppliedSpecification);
        final TopicRemovalDetails removalDetails;
        try {
            removalDetails = getTopicRemovalDetails(path, specification.getProperties(), null);
        }
        catch (final TopicAddSpecificationException e) {
            return e.toApiFailedFuture();
        }
        theTopicsLock.lock();
        try {
            TopicNode existingNode = topicTree.findDescendant(path);
            final CompletionStage<?> removeLogResult;
            if (existingNode instanceof Topic) {
                final Topic existingTopic = (Topic) existingNode;
                final Pair<Boolean, CompletionStage<?>> reuseResult;
                try {
                    reuseResult =
                            reuseExistingTopicAsync(
                                    path,
                                    existingTopic,
                                    operationType,
                                    specification,
                                    isReplicated,
                                    constraint,
                                    removalDetails,
                                    PermissionChecker.PERMISSION_CHECK);
                    // The existing topic is kept. The stage completes as EXISTS once both the
                    // promotion logging and any value update have finished.
                    if (reuseResult.getFirst()) {
                        final UniversalTopic universalTopic = (UniversalTopic) existingTopic;
                        return
                                reuseResult.getSecond().thenCombine(
                                    maybeSetValue(universalTopic, operationType, initialValue),
                                    (x, y) -> Pair.of(universalTopic, AddTopicResult.EXISTS));
                    }
                    removeLogResult = reuseResult.getSecond();
                }
                catch (final TopicAddException e) {
                    return e.toApiFailedFuture();
                }
                catch (NotPartitionOwnerException e) {
                    return failedFuture(new ClusterRepartitionException());
                }
                existingNode = topicTree.findDescendant(path);
            }
            else {
                // With no topic at the path no PermissionChecker runs, so MODIFY_TOPIC is checked
                // here for the current principal.
                if (!theAuthorisation.hasPathAccess(
                        currentPrincipal(),
                        MODIFY_TOPIC_PERMISSIONS,
                        path)) {
                    throw new AccessDeniedException(path);
                }

                if (!constraintEvaluator.isSatisfied(constraint, null)) {
                    return
                            new TopicAddConstraintFailureException(constraint, path)
                                    .toApiFailedFuture();
                }
                removeLogResult = CompletableFuture.completedFuture(null);
            }
            final PlainTopicFactory factory =
                    plainTopicFactory(
                            specification,
                            TopicState.initialTopicState(operationType, specification.getType(), isReplicated),
                            isReplicated,
                            initialValue);
            final CompletionStage<UniversalTopic> newTopic;
            if (existingNode != null) {
                newTopic = createTopicAndReplaceNodeAsync(operationType, factory, existingNode, removalDetails, initialValue);
            }
            else {
                newTopic = createTopicAndNodesAsync(path, operationType, factory, removalDetails, initialValue);
            }

            // The result completes once both the logged removal of any old topic and the creation
            // of the new one are done. A failure in either fails the whole add.
            return
                removeLogResult.thenCombine(
                    newTopic,
                    (x, t) -> Pair.of(t, AddTopicResult.CREATED));
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    /**
     * Setting a value on an existing topic needs UPDATE_TOPIC or ownership; a null value skips
     * both the check and the update.
     */
    private CompletionStage<?> maybeSetValue(
            final UniversalTopic universalTopic,
            final OperationType operationType,
            final IBytes value) {
        if (value != null) {
            requireUpdatePermission(universalTopic);
            return universalTopic.setAsync(operationType, value);
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Time-series appends and edits are passed straight to the topic. For edit, the authorisation
     * callback is handed on unchanged.
     */
    @Override
    public CompletionStage<EventMetadata> append(
        final TimeSeriesTopic topic,
        final String principal,
        final DataType<?> dataType,
        final IBytes value) {
        return topic.append(principal, dataType, value);
    }

    @Override
    public CompletionStage<EventMetadata> append(
        final TimeSeriesTopic topic,
        final String principal,
        final DataType<?> dataType,
        final IBytes value,
        final long timestamp) {
        return topic.append(principal, dataType, value, timestamp);
    }

    @Override
    public CompletionStage<EventMetadata> edit(
        final TimeSeriesTopic topic,
        final String principal,
        final DataType<?> dataType,
        final IBytes value,
        final long originalSequence,
        final Consumer<EventMetadata> authorisation) {
        return topic.edit(principal, dataType, value, originalSequence, authorisation);
    }

    @Override
    public CompletionStage<Void> isUpdateStreamValid(UpdateStreamId updateStreamId) {
        // The topic is found by the id stored in the stream id. A stream whose topic was removed
        // fails even if a new topic now occupies the same path under another id.
        final Topic internalTopic = getTopicForStream(updateStreamId);
        if (internalTopic == null) {
            // Topic is no longer there - this always invalidates the update stream
            return failedFuture(new NoSuchTopicException("The topic has been removed"));
        }

        if (internalTopic instanceof UniversalTopic) {
            // The topic decides whether this stream is still the current one.
            if (((UniversalTopic) internalTopic).isStreamValid(updateStreamId)) {
                return CompletableFuture.completedFuture(null);
            }

            return failedFuture(new InvalidUpdateStreamException(
                    "The update stream has been invalidated by a non-stream update or the creation of a new update stream"));
        }

        return failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
    }

    @Override
    public CompletionStage<?> streamSetValue(
            final UpdateStreamId expectedStreamId,
            final IBytes byteValue) {

        final Topic internalTopic = getTopicForStream(expectedStreamId);
        if (internalTopic == null) {
            // Topic is no longer there - this always invalidates the update stream
            return failedFuture(new NoSuchTopicException("The topic has been removed"));
        }
        else if (internalTopic instanceof UniversalTopic) {
            // Stream updates are always applied with the APPLICATION operation type.
            return streamSetValue((UniversalTopic) internalTopic, APPLICATION, expectedStreamId, byteValue);
        }
        else {
            return failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
        }
    }

    private Topic getTopicForStream(UpdateStreamId expectedStreamId) {
        return topicTree.getTopicById(expectedStreamId.getTopicId());
    }

    /**
     * AccessControl passes when the principal holds UPDATE_TOPIC or when the isTopicOwner
     * predicate accepts it, matching the annotation's unless clause.
     */
    private static CompletionStage<?> streamSetValue(
            @PathPermissions(value = UPDATE_TOPIC, unless = "isTopicOwner(topic)")
            final UniversalTopic topic,
            final OperationType operationType,
            final UpdateStreamId expectedStreamId,
            final IBytes byteValue) {
        AccessControl.check(STREAM_SET_VALUE_PERMISSIONS, topic, isTopicOwner(topic));
        return topic.internalStreamSetValue(operationType, expectedStreamId, byteValue);
    }

    @Override
    public CompletionStage<?> streamApplyDelta(
            final UpdateStreamId expectedStreamId,
            final IBytes byteValue) {

        final Topic internalTopic = getTopicForStream(expectedStreamId);
        if (internalTopic == null) {
            // Topic is no longer there - this always invalidates the update stream
            return failedFuture(new NoSuchTopicException("The topic has been removed"));
        }
        else if (internalTopic instanceof UniversalTopic) {
            return streamApplyDelta((UniversalTopic) internalTopic, APPLICATION, expectedStreamId, byteValue);
        }
        else {
            return failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
        }
    }

    private static CompletionStage<?> streamApplyDelta(
        @PathPermissions(value = UPDATE_TOPIC, unless = "isTopicOwner(topic)")
        UniversalTopic topic,
        final OperationType operationType,
        final UpdateStreamId expectedStreamId,
        final IBytes delta) {
        // Same rule as for streamSetValue: UPDATE_TOPIC, or ownership of the topic.
        AccessControl.check(STREAM_APPLY_DELTA_PERMISSIONS, topic, isTopicOwner(topic));
        return topic.internalStreamApplyDelta(operationType, expectedStreamId, delta);
    }

    /**
     * Remove the topics from the server's topics map.
     * Will also remove any reference topics that depend on the supplied topics.
     *
     * @param topics the topics to remove
     * @param filter predicate to select the topics to remove
     * @param operationType the operation type of the removal
     *
     * @return the removed topics
     *
     * @throws NotPartitionOwnerException if the removal could not be logged
     */
    @SuppressWarnings({
            "checkstyle:SuperfluousThrows",
            "PMD.SignatureDeclareThrowsException"
    })
    @GuardedBy("theTopicsLock")
    private List<Topic> internalRemoveTopics(
            Collection<? extends Topic> topics,
            Predicate<? super Topic> filter,
            OperationType operationType) throws NotPartitionOwnerException {
        // The filters run in order. The caller's filter comes first, then canRemove, and
        // markRemoved last, because marking changes state and may only happen to topics that
        // passed the others.
        assertThreadHasTopicsLock();

        final List<Topic> toRemove = topics
            .stream()
            .filter(filter)
            .filter(t -> canRemove(operationType, t))
            .filter(Topic::markRemoved)
            .collect(Collectors.toList());

        if (toRemove.isEmpty()) {
            return toRemove;
        }

        try {
            // Only the topics selected here are logged. If logging fails they are unmarked so they
            // stay live, and the exception propagates before the tree is changed.
            recoveryLogger.removeTopics(operationType, toRemove);
        }
        catch (NotPartitionOwnerException e) {
            toRemove.forEach(Topic::unmarkRemoved);
            throw e;
        }
        final List<ReferenceTopic> referenceTopicsToRemove = new ArrayList<>();

        // Dependent reference topics are gathered and appended after logging. They are detached
        // and announced with the rest but are not part of this logged batch.
        toRemove.forEach(topic -> removeTopicAndDependentReferenceTopics(topic, referenceTopicsToRemove::add));

        toRemove.addAll(referenceTopicsToRemove);

        // Tree detachment, session-path cleanup and multiplexer notification all happen while the
        // caller still holds theTopicsLock.
        removeTopicsFromTree(toRemove);
        updateSessionPathsForRemovedTopics(toRemove);

        notifyMultiplexersOfRemovals(toRemove);

        return toRemove;
    }

    @Override
    public final void removeTopic(Topic topic, OperationType operationType) {

        // Try and remove the topic immediately, without the asynchronous logging pathway.
        removeTopics(singletonList(topic), operationType);
    }

    /**
     * Public asynchronous single removal. It updates session paths and requests topic view
     * re-evaluation once the removal has been logged.
     */
    @Override
    public final CompletionStage<Boolean> removeTopicAsync(Topic topic, OperationType operationType) {
        try {
            theTopicsLock.lock();
            return removeTopicAsync(topic, operationType, true, true);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    // Note: must be called with theTopicsLock held
    private CompletionStage<Boolean> removeTopicAsync(
            Topic topic,
            OperationType operationType,
            boolean updateSessionPaths,
            boolean requestReevaluation) {
        // Returns FALSE when the topic cannot be removed or is already marked. Otherwise the topic
        // and its dependent reference topics leave the tree at once. Only the topic itself is
        // logged, and multiplexer notification and optional re-evaluation wait for the logger's
        // callback.
        if (canRemove(operationType, topic) && topic.markRemoved()) {
            final List<Topic> toRemove = new ArrayList<>();
            toRemove.add(topic);

            removeTopicAndDependentReferenceTopics(topic, toRemove::add);
            removeTopicsFromTree(toRemove);
            if (updateSessionPaths) {
                updateSessionPathsForRemovedTopics(toRemove);
            }

            return recoveryLogger.removeTopicAsync(operationType, topic, () -> {
                if (requestReevaluation) {
                    topicViewEvaluation.requestReevaluationForRemovedTopics(toRemove, null, null);
                }
                notifyMultiplexersOfRemovals(toRemove);
            }).thenApply(x -> TRUE);
        }

        return CompletableFuture.completedFuture(FALSE);
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    @Override
    public int removeTopics(Collection<? extends Topic> topics, Predicate<? super Topic> filter, OperationType operationType) {
        try {
            // A NotPartitionOwnerException from the logged removal is turned into an
            // AssertionError, so callers of this method never see it as a checked exception.
            return doRemoveTopics(topics, filter, operationType);
        }
        catch (NotPartitionOwnerException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Convenience call that removes topics and requests re-evaluation of topics views.
     *
     * @param topics the topics to remove
     * @param filter predicate to select the topics to remove
     * @param operationType the OperationType of the removal
     * @return the number of topics removed, excluding reference topics
     * @throws NotPartitionOwnerException if the removal could not be logged
     */
    protected final int doRemoveTopics(
        final Collection<? extends Topic> topics,
        final Predicate<? super Topic> filter,
        final OperationType operationType) throws NotPartitionOwnerException {
        // Removal runs under theTopicsLock; re-evaluation is requested only after the lock has
        // been released.
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            removed = internalRemoveTopics(topics, filter, operationType);
        }
        finally {
            theTopicsLock.unlock();
        }
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
        // Reference topics removed as dependents are not counted. Example: removing two topics
        // that had three dependent reference topics returns 2.
        return (int) removed.stream().filter(topic -> !(topic instanceof ReferenceTopic)).count();
    }

    /**
     * For subclasses that want to remove topics directly, convenience call that delegates to
     * {@link #doRemoveTopics(Collection, Predicate, OperationType)} and allows all topics to be
     * removed.
     *
     * @param topics the topics to remove
     * @param operationType {@link OperationType} for the removal to log
     * @return the number of topics removed
     * @throws NotPartitionOwnerException if {@link #doRemoveTopics(Collection, Predicate, OperationType)} throws
     */
    @SuppressWarnings({
            "checkstyle:SuperfluousThrows",
            "PMD.SignatureDeclareThrowsException"
    })
    protected final int doRemoveTopics(final Collection<? extends Topic> topics, OperationType operationType)
        throws NotPartitionOwnerException {
        // The filter accepts every topic, so only canRemove and markRemoved decide.
        return doRemoveTopics(topics, (topic) -> true, operationType);
    }

    @Override
    public final CompletionStage<Integer> removeTopicsAsync(
        final Collection<? extends Topic> topics,
        final OperationType operationType) {
        return doRemoveTopicsAsync(topics, operationType);
    }

    /**
     * Asynchronous version of doRemoveTopics, where removals are logged as a batch. Multiplexers are notified and
     * topic views re-evaluated once the removals have been logged.
     *
     * @param topics the topics to remove
     * @param operationType the operation type that resulted in the removal.
     * @return the number of topics removed, excluding dependent reference topics.
     */
    protected final CompletionStage<Integer> doRemoveTopicsAsync(
        final Collection<? extends Topic> topics,
        final OperationType operationType) {
        // Unlike doRemoveTopics, the dependent reference topics are included in the logged batch,
        // and multiplexers hear of removals only after logging. The tree and session paths change
        // straight away.
        theTopicsLock.lock();
        try {
            assertThreadHasTopicsLock();

            final List<Topic> toRemove =
                topics.stream()
                    .filter(t -> canRemove(operationType, t))
                    .filter(Topic::markRemoved)
                    .collect(Collectors.toList());

            if (toRemove.isEmpty()) {
                return CompletableFuture.completedFuture(0);
            }

            final List<ReferenceTopic> referenceTopicsToRemove = new ArrayList<>();
            toRemove.forEach(topic -> removeTopicAndDependentReferenceTopics(topic, referenceTopicsToRemove::add));
            // The count is taken before dependent reference topics are appended, so it covers only
            // the requested topics that were actually removed.
            final int result = toRemove.size();
            toRemove.addAll(referenceTopicsToRemove);

            removeTopicsFromTree(toRemove);
            updateSessionPathsForRemovedTopics(toRemove);

            return
                    recoveryLogger.removeTopicsAsync(
                            operationType,
                            toRemove,
                            () -> {
                                notifyMultiplexersOfRemovals(toRemove);
                                topicViewEvaluation.requestReevaluationForRemovedTopics(
                                        toRemove,
                                        null,
                                        null);
                            })
                        .thenApply(x -> result);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    /**
     * The state must allow removal by this operation and the caller must hold MODIFY_TOPIC or own
     * the topic. delayRemoval comes last because it can queue the removal as a side effect.
     * TOPIC_VIEW_IMMEDIATE skips it, which lets delayed removals finally go through.
     */
    private boolean canRemove(OperationType operationType, Topic topic) {
        return
                topic.getTopicState().canBeRemovedBy(operationType) &&
                callerHasPathAccess(topic, MODIFY_TOPIC_PERMISSIONS) &&
                (operationType == TOPIC_VIEW_IMMEDIATE || !delayRemoval(topic));
    }

    /**
     * Returns true when the topic must not be removed now. A derived reference topic of a view
     * with a positive delay has its removal queued in the delay store. If queuing fails and the
     * topic was never published, it is detached directly.
     */
    private boolean delayRemoval(Topic topic) {
        if (topic instanceof DerivedReferenceTopic) {
            final DerivedReferenceTopic<?> referenceTopic = (DerivedReferenceTopic<?>) topic;
            final TopicViewModel topicView = referenceTopic.getTopicView();
            final long delay = topicView.getDelayBy();
            if (delay > 0) {
                try {
                    final DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
                    queue.remove(referenceTopic.getTopicId());
                    return true;
                }
                catch (DelayQueueException e) {
                    LOG.error("FAILED_TO_REMOVE_DELAYED_REFERENCE_TOPIC", topicView, topic, e);

                    // A published topic whose queued removal failed falls through to false, so it
                    // is removed immediately.
                    if (referenceTopic.getTopicState().isUnpublishedReference()) {
                        // The operation failed and the reference topic has not been
                        // published so we remove it directly

                        removeReferenceTopicFromTree(referenceTopic);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @SuppressWarnings("PMD.UnnecessaryBoxing")
    private void notifyMultiplexersOfRemovals(final List<Topic> removed) {
        final List<Consumer<ServerMultiplexerState>> notifications =
                removed.stream()
                        .<Consumer<ServerMultiplexerState>>map(topic -> {
                            List<String> parentPaths = pathsToClosestTopicParent(topic);
                            topic.setParent(null);
                            return state -> state.removeTopic(topic, parentPaths);
                        })
                    .collect(Collectors.toList());
        multiplexerManager.broadcast(s -> notifications.forEach(c -> c.accept(s)));
    }

    // Note: must be called with theTopicsLock held
    private void removeFromTopicRemovalManager(BasicTopic topic) {
        // Only topics with a REMOVAL property were registered with the removal manager, so only
        // they are withdrawn.
        if (topic.getTopicSpecification().getProperties().containsKey("REMOVAL")) {
            topicRemovalManager.topicRemoved(topic.getTopicId());
        }
    }

    @SuppressWarnings("PMD.UndefineMagicConstantRule")
    private void removeTopicAndDependentReferenceTopics(final Topic topic, final Consumer<? super ReferenceTopic> onReferenceTopic) {
        topicTree.removeTopicFromIdIndex(topic);
        topic.onRemoved();
        removeFromTopicRemovalManager(topic);

        final ReferenceSource source = (ReferenceSource) topic;

        topicViewEvaluation.evaluateSourceTopicRemoval(source, rt -> {
            if (!delayRemoval(rt) && rt.markRemoved()) {
                onReferenceTopic.accept(rt);
                topicTree.removeTopicFromIdIndex(rt);
                rt.onRemoved();
            }
        });
        // Pairs of source and view name that topic views still need to reconsider after this
        // removal are re-evaluated, using each source's retained value as the old value.
        topicViewEvaluation.topicRemoved(source)
                .forEach(p -> {
                    final ReferenceSource topicForEval = p.getFirst();
                    requestReevaluationOfTopicAgainstTopicView(
                            topicForEval,
                            p.getSecond(),
                            topicForEval.getRetainedBinaryValue());
                });
    }

    // Note: must be called with theTopicsLock held
    private void removeTopicsFromTree(List<? extends Topic> toRemove) {
        // Sorting by path places an ancestor before its descendants, so a topic inside a branch
        // already pruned is skipped. The caller's list is reordered in place. Example: removing
        // a/b and a/b/c prunes a/b and skips a/b/c. If a/b is only replaced, the null result means
        // a/b/c is still handled on its own.
        Collections.sort(toRemove, Comparator.comparing(Topic::getPath));
        TopicNode lastRemovedBranch = null;
        for (Topic topic : toRemove) {
            if (lastRemovedBranch != null && ServerTopicPathUtilities.isParentOf(lastRemovedBranch.getPath(), topic.getPath())) {
                continue;
            }

            lastRemovedBranch = removeTopicFromTree(topic);
        }
    }

    // Note: must be called with theTopicsLock held
    private TopicNode removeTopicFromTree(Topic topic) {
        // Returns the detached branch root, or null when the topic was only replaced by another
        // node and nothing was pruned.
        assertThreadHasTopicsLock();

        // A potential session path keeps its place and topic id as an IdentifiedTopicNodeImpl, so
        // session path selections stay attached to that id.
        if (topic.isPotentialSessionPath()) {
            replaceNode(topic, new IdentifiedTopicNodeImpl(
                topic.getPath(),
                theTopicContext,
                topic.getTopicId()));
            // No pruning for potential session paths
            return null;
        }

        // If there are any non-plain descendants, replace the topic with a plain node
        if (topic.hasDescendant(n -> !isPlainNode(n) && !isRemovedTopic(n), n -> false)) {
            // Live topics or identified nodes below mean the path must remain, so a plain node
            // takes the topic's place.
            replaceNode(topic, new TopicNodeImpl(topic.getPath(), theTopicContext));
            // No pruning if there is a requirement of a session path or another topic on this path
            return null;
        }

        // Plain nodes and removed topics count as removable, so emptied ancestors are pruned
        // together with the topic.
        final TopicNode branchRoot = findRemovalRoot(topic, n->isPlainNode(n) || isRemovedTopic(n));

        topicTree.removeTopicNodeFromIndex(branchRoot);
        branchRoot.getParent().detachChild(branchRoot);
        branchRoot.forEachDescendant(topicTree::removeTopicNodeFromIndex);

        return branchRoot;
    }

    // Note: must be called with theTopicsLock held
    @GuardedBy("theTopicsLock")
    private void removeReferenceTopicFromTree(final ReferenceTopic topic) {
        // Used for reference topics never logged or announced to multiplexers. It only clears the
        // index, marks the topic removed and detaches it.
        topicTree.removeTopicFromIdIndex(topic);
        topic.markRemoved();
        removeTopicFromTree(topic);
        topic.setParent(null);
    }

    /**
     * The replacement is indexed by path; clearing the old node's parent is left to the caller.
     */
    private void replaceNode(TopicNode oldNode, TopicNode newNode) {
        assertThreadHasTopicsLock();
        oldNode.getParent().replaceChild(oldNode, newNode);
        topicTree.addTopicNodeToIndex(newNode);
    }

    // Note: must be called with theTopicsLock held
    private void replace(TopicNode oldNode, Topic topic) {
        replaceNode(oldNode, topic);

        oldNode.setParent(null);
        topicTree.addTopicToIdIndex(topic);
    }

    /**
     * Climbs while the parent is a plain node with no unremovable descendant besides the starting
     * branch. Example: removing topic a/b/c, where a/b is plain with no other children and a also
     * holds topic a/d, gives a/b as the root.
     */
    private static TopicNode findRemovalRoot(TopicNode baseNode, Predicate<TopicNode> canRemove) {
        TopicNode node = baseNode;
        TopicTreeNode parent;
        while (true) {
            parent = node.getParent();
            if (isPlainNode(parent) && !parent.hasDescendant(canRemove.negate(), n -> n == baseNode)) {
                node = (TopicNode) parent;
            }
            else {
                break;
            }
        }

        // The climb must never stop under a removed topic, since removed topics count as removable
        // and would have been climbed past.
        assert !isRemovedTopic(parent) : parent;
        return node;
    }

    private static boolean isRemovedTopic(TopicTreeNode node) {
        return node instanceof Topic && ((Topic) node).isRemoved();
    }

    /**
     * Identified nodes carry topic ids for session paths and are never pruned as plain. TopicImpl
     * counts as identified, as the casts in updatePotentialSessionPaths show.
     */
    private static boolean isPlainNode(TopicTreeNode node) {
        return node instanceof TopicNode && !(node instanceof IdentifiedTopicNodeImpl);
    }

    private void requireUpdatePermission(Topic topic) throws AccessDeniedException {
        if (!callerHasPathAccess(topic, UPDATE_TOPIC_PERMISSIONS)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Ownership, meaning the topic accepts the principal, passes without any path permission.
     */
    private boolean callerHasPathAccess(Topic topic, ImmutableEnumSet<PathPermission> requiredPermissions) {
        final AuthenticatedPrincipal authenticatedPrincipal = currentPrincipal();
        return
                topic.isPrincipalAuthorised(authenticatedPrincipal) ||
                theAuthorisation.hasPathAccess(authenticatedPrincipal, requiredPermissions, topic.getPath());
    }

    /**
     * Unreplicated topics are always UNREPLICATED. Replicated topics map REPLICA to REPLICA,
     * FILE_BLOCKED to RECOVERING and APPLICATION or CLUSTER to ORIGIN; any other state is an
     * AssertionError.
     */
    private static Replicate calculateReplicate(final Topic topic) {
        if (!topic.isReplicated()) {
            return Replicate.UNREPLICATED;
        }
        else {
            final TopicState initialState = topic.getTopicState();
            switch (initialState) {
            case REPLICA:
                return Replicate.REPLICA;
            case FILE_BLOCKED:
                return Replicate.RECOVERING;
            case APPLICATION:
            case CLUSTER:
                return Replicate.ORIGIN;
            default:
                throw new AssertionError("Invalid initial state for replicated topic: " + initialState);
            }
        }
    }

    /**
     * Wait for the specified future to resolve, and throw any cluster-repartitioning exceptions in the place of the
     * execution exceptions.
     *
     * @param future the future to wait for
     * @return the result of the future
     * @throws NotPartitionOwnerException if the execution failed because a partition was removed by a repartitioning
     */
    @SuppressWarnings("PMD.AvoidThrowingRawExceptionTypes")
    protected static <T> T waitForLogging(CompletionStage<T> future) throws NotPartitionOwnerException {
        // Blocks until the stage completes. Only ClusterRepartitionException is mapped to
        // NotPartitionOwnerException. Any other cause becomes an AssertionError, and an interrupt
        // becomes DiffusionInterruptedException.
        try {
            return future.toCompletableFuture().get();
        }
        catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof ClusterRepartitionException) {
                throw new NotPartitionOwnerException(cause.getMessage(), cause);
            }
            else {
                throw new AssertionError("Unexpected exception", cause);
            }
        }
        catch (final InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    @Override
    public void onFileRecoveryComplete() {
        // Every unreplicated topic still FILE_BLOCKED moves to FILE. casState leaves topics in any
        // other state untouched.
        topicTree.forEachDescendantTopic(topic -> {
            if (!topic.isReplicated()) {
                topic.casState(TopicState.FILE_BLOCKED, TopicState.FILE);
            }
        });
    }

    protected final TopicTree getTopicTree() {
        return topicTree;
    }

    protected final RecoveryLogger getRecoveryLogger() {
        return recoveryLogger;
    }

    protected final MultiplexerManager getMultiplexerManager() {
        return multiplexerManager;
    }

    @Override
    public final void onViewCreated(final TopicViewModel topicView) {
        theTopicsLock.lock();
        try {
            // Adding a view runs under theTopicsLock because view evaluation may change the tree.
            topicViewEvaluation.topicViewAdded(topicView);
        } finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public final void onViewRemoved(final TopicViewModel topicView, final Set<String> subsequentViews) {
        final List<ReferenceTopic> topics = new ArrayList<>();
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            topicViewEvaluation.topicViewRemoved(topicView, rt -> topics.add(rt));
            removed = removeReferenceTopics(topics);
        }
        finally {
            theTopicsLock.unlock();
        }
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, subsequentViews);
    }

    @Override
    public final void onViewReplaced(
            final TopicViewModel oldView,
            final TopicViewModel newView,
            final Set<String> subsequentViews) {
        final List<ReferenceTopic> topics = new ArrayList<>();
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            topicViewEvaluation.topicViewReplaced(oldView, newView, topics::add);
            removed = removeReferenceTopics(topics);
            // When no reference topics were removed, the new view is evaluated for adds at once.
            // Otherwise the re-evaluation request, which gets the old view's name, follows the
            // removals.
            if (removed.isEmpty()) {
                topicViewEvaluation.reevaluateViewForAdds(newView.getName());
            }
        }
        finally {
            theTopicsLock.unlock();
        }
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, oldView.getName(), subsequentViews);
    }

    @Override
    public final boolean tryReevaluateTopicViewForAdds(final String viewName) {
        // Gives up at once rather than wait for the lock; false tells the caller the evaluation
        // did not run.
        if (!theTopicsLock.tryLock()) {
            return false;
        }
        try {
            topicViewEvaluation.reevaluateViewForAdds(viewName);
        } finally {
            theTopicsLock.unlock();
        }
        return true;
    }

    @Override
    public final void addReferenceTopic(
        final String path,
        final ReferenceSource matchedTopic,
        final TopicSpecification specification,
        final TopicViewModel topicView,
        final IBytes value) {
        // The caller must already hold theTopicsLock. The view's own principal needs MODIFY_TOPIC
        // on the path.
        assertThreadHasTopicsLock();

        if (!viewCanAdd(topicView, path)) {
            return;
        }

        TopicNode existingNode = topicTree.findDescendant(path);
        if (existingNode instanceof ReferenceTopic) {
            final ReferenceTopic existingReference = (ReferenceTopic) existingNode;
            // An existing reference topic is replaced only when this view takes precedence over
            // its creating view. A non-reference topic at the path is never replaced.
            if (!viewCanReplace(topicView, existingReference)) {
                LOG.debug("A reference topic was present at {} and the new reference was created by a topic view with lower precedence", path);
                return;
            }
            removeExistingReferenceTopic(existingReference);

            // Tree might have been updated as a result of removing the existing reference topic
            existingNode = topicTree.findDescendant(path);
        }
        else if (existingNode instanceof Topic) {
            LOG.debug("An existing topic was present at the path {}", path);
            return;
        }

        try {
            // The matched topic's lock is held while the value is copied into the new reference
            // topic. A view with a delay creates the topic UNPUBLISHED_REFERENCE, publishing it
            // later through delayedPublish.
            synchronized (matchedTopic.lock()) {
                addReferenceTopic(
                    path,
                    createReferenceTopic(
                        existingNode,
                        path,
                        matchedTopic,
                        topicView.getDelayBy() == 0
                        ? TopicState.REFERENCE
                        : TopicState.UNPUBLISHED_REFERENCE,
                        specification,
                        topicView,
                        value),
                    existingNode,
                    topicView);
            }
        }
        catch (final TopicAddSpecificationException | TopicAddInvalidPathException e) {
            // Add failures are logged and dropped, so view evaluation carries on.
            LOG.warn("FAILED_TO_ADD_REFERENCE_TOPIC", topicView, path, e);
        }
    }

    private void addReferenceTopic(
            String path,
            ReferenceTopic topic,
            TopicNode existingNode,
            TopicViewModel topicView) throws TopicAddInvalidPathException {
        final long delay = topicView.getDelayBy();

        // The topic is attached under its own lock. A delayed view then queues it for later
        // publication, while an immediate one announces it to multiplexers at once.
        synchronized (topic.lock()) {
            if (existingNode != null) {
                replace(existingNode, topic);
            }
            else {
                addTopicToTree(findParent(path), topic);
            }

            // A queueing failure detaches the never-announced topic and returns before
            // referenceTopicAdded, so topic views do not record it.
            if (delay > 0) {
                try {
                    final DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
                    queue.add(topic.getTopicId());
                }
                catch (final DelayQueueException e) {
                    LOG.error("FAILED_TO_ADD_DELAYED_REFERENCE_TOPIC", topicView, topic, e);

                    // The operation failed and the reference topic has not been
                    // published so we remove it directly

                    removeReferenceTopicFromTree(topic);
                    return;
                }
            }
            else {
                notifyAddOrAttach(topic);
            }

            topicViewEvaluation.referenceTopicAdded(topic);
        }

        // Session paths are marked only for topics published now; delayed topics are marked in
        // delayedPublish.
        if (delay == 0) {
            markPotentialSessionPathsAndEvaluateSelections(topic);
        }
    }

    private void removeExistingReferenceTopic(ReferenceTopic existingReference) {
        removeReferenceTopic(existingReference, false, false);
    }

    private void removeReferenceTopic(
            ReferenceTopic referenceTopic,
            boolean updateSessionPaths,
            boolean requestReevaluation) {
        assertThreadHasTopicsLock();

        // Unpublished topics are simply detached. Published ones go through the logged removal
        // with TOPIC_VIEW_IMMEDIATE, which bypasses delayRemoval, so they leave the tree at once.
        if (referenceTopic.getTopicState().isUnpublishedReference()) {
            // Topic has not been published to the recovery log
            // or the multiplexer so we don't need to remove it.

            removeReferenceTopicFromTree(referenceTopic);
        }
        else {
            // Topic has been published to the recovery log
            // and the multiplexer so we remove it.

            removeTopicAsync(referenceTopic, TOPIC_VIEW_IMMEDIATE, updateSessionPaths, requestReevaluation);
        }

        // Sources whose evaluation depended on the removed reference topic are re-evaluated
        // against their views using their retained values.
        topicViewEvaluation.topicRemoved(referenceTopic).forEach(
            p -> {
                final ReferenceSource topic = p.getFirst();
                requestReevaluationOfTopicAgainstTopicView(
                        topic,
                        p.getSecond(),
                        topic.getRetainedBinaryValue());
            }
        );
    }

    @Override
    public final void updateReferenceTopic(
            final String path,
            final ReferenceSource matchedSource,
            final TopicViewModel topicView,
            final TopicViewEvaluationContextUpdate currentEvaluationContext,
            final IBytes oldValue,
            final IBytes newValue,
            final IBytes delta) {
        // Only a reference topic made by the same source and view, and open to updates from this
        // evaluation context, is updated. A missing topic is logged; a non-reference topic is
        // ignored.
        final Topic topic = topicTree.findTopic(path);
        if (topic instanceof ReferenceTopic) {
            final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
            synchronized (referenceTopic.lock()) {
                assert !topic.isRemoved() : topic;
                if (referenceTopic.wasCreatedBy(matchedSource, topicView)
                    && referenceTopic.canBeUpdatedBy(currentEvaluationContext)) {
                    updateReferenceTopic(
                            referenceTopic,
                            topicView,
                            currentEvaluationContext,
                            oldValue,
                            newValue,
                            delta);
                }
            }
        }
        else if (topic == null) {
            LOG.debug("Update of topic " + path + " did not occur as topic does not yet exist");
        }
    }

    private void updateReferenceTopic(
            final ReferenceTopic topic,
            final TopicViewModel topicView,
            final TopicViewEvaluationContextUpdate currentEvaluationContext,
            final IBytes oldValue,
            final IBytes newValue,
            final IBytes delta) {
        final long delay = topicView.getDelayBy();

        // For a delayed view the update goes into the delay queue as a full value or a delta
        // rather than to the topic. A queue failure logs and schedules the topic's removal.
        if (delay > 0) {
            try {
                final DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
                final int topicId = topic.getTopicId();
                if (delta == null) {
                    queue.update(topicId, newValue);
                }
                else {
                    queue.applyDelta(topicId, delta);
                }
            }
            catch (final DelayQueueException e) {
                LOG.error("FAILED_TO_UPDATE_DELAYED_REFERENCE_TOPIC", topicView, topic, e);

                scheduleRemoval(topic);
            }
        }
        else if (delta == null) {
            // Without a delta the full new value is applied; otherwise the delta is applied
            // together with the old and new values.
            topic.newValue(currentEvaluationContext, oldValue, newValue);
        }
        else {
            topic.newDelta(currentEvaluationContext, oldValue, delta, newValue);
        }
    }

    private void scheduleRemoval(final ReferenceTopic topic) {
        // The removal runs on the background pool, which takes theTopicsLock itself and updates
        // session paths and requests re-evaluation.
        backgroundThreadPool.execute(
                () -> {
                    try {
                        theTopicsLock.lock();
                        removeReferenceTopic(topic, true, true);
                    }
                    finally {
                        theTopicsLock.unlock();
                    }
                });
    }

    @Override
    public final void requestReevaluationOfTopicAgainstTopicView(
            final ReferenceSource source,
            final String topicViewName,
            final IBytes oldValue) {
        topicViewEvaluation.requestReevaluationOfTopicAgainstView(source, topicViewName, oldValue);
    }

    @Override
    public final boolean tryReevaluateTopicAgainstTopicView(
            final ReferenceSource topic,
            final String viewName,
            final IBytes oldValue) {
        // Returns false without waiting if the lock is busy. While re-evaluating, the source
        // reports reference topics it created that no longer belong, and those are collected.
        if (!theTopicsLock.tryLock()) {
            return false;
        }
        final List<ReferenceTopic> toRemove = new ArrayList<>();
        try {
            synchronized (topic.lock()) {
                final EvaluateAdds addFunction =
                        topic.reevaluateTopicViewForUpdate(
                                viewName,
                                oldValue,
                                (path, context, source) -> {
                                    final Topic topicAtPath = topicTree.findTopic(path);
                                    if (topicAtPath instanceof ReferenceTopic) {
                                        final ReferenceTopic referenceTopic = (ReferenceTopic) topicAtPath;
                                        if (referenceTopic.wasCreatedBy(source, context.getView())) {
                                            toRemove.add(referenceTopic);
                                        }
                                    }
                                });
                // Adds run only when nothing was removed. If removals happened, re-evaluation for
                // the removed topics is requested for this view instead.
                if (toRemove.isEmpty()) {
                    addFunction.evaluate();
                }
                else {
                    final Collection<Topic> removed = removeReferenceTopics(toRemove);
                    if (removed.isEmpty()) {
                        addFunction.evaluate();
                    }
                    else {
                        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, viewName, null);
                    }
                }
            }
        } finally {
            theTopicsLock.unlock();
        }
        return true;
    }

    @SuppressWarnings({ "try", "PMD.AvoidCatchingGenericException" })
    Collection<Topic> removeReferenceTopics(final Collection<ReferenceTopic> toRemove) {
        // Removal runs with no authenticated principal in scope, restored when the try block ends.
        // canRemove's permission check is therefore made for that state, not for whichever session
        // triggered the view.
        try (CurrentPrincipal.RestoreAuthentication ra =
                CurrentPrincipal.withNoAuthenticatedPrincipal()) {
            try {
                return
                        internalRemoveTopics(
                                toRemove,
                                topic -> true,
                                TOPIC_VIEW);
            } catch (NotPartitionOwnerException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void newRemoteTopic(RemoteTopic topic, TopicRemovalDetails removalDetails) {
        theTopicsLock.lock();
        try {
            // Remote topics are not placed in the tree; they are only watched by topic views and
            // registered with the removal manager.
            topicViewEvaluation.monitorRemoteTopic(topic, topic.getServerName());
            removalDetails.addToRemovalManager(topicRemovalManager, topic);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public boolean monitorRemoteTopicForView(RemoteTopic topic, TopicViewModel view, BooleanSupplier stillValid) {
        theTopicsLock.lock();
        try {
            // The validity check runs under the lock, so it sees any change that other lock
            // holders made before the view is attached.
            if (!stillValid.getAsBoolean()) {
                return false;
            }
            topicViewEvaluation.addViewToTopic(topic, view);
            return true;
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public void removeRemoteTopic(final RemoteTopic topic) {
        // Remote topics are not in the tree; only their dependent reference topics are removed.
        // The re-evaluation list is taken under the lock and acted on after it is released, with
        // no old value.
        final Set<Pair<ReferenceSource, String>> toReevaluate;
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            final List<ReferenceTopic> referenceTopics = new ArrayList<>();
            topicViewEvaluation.evaluateSourceTopicRemoval(topic, referenceTopics::add);
            removeFromTopicRemovalManager(topic);
            toReevaluate = topicViewEvaluation.topicRemoved(topic);
            removed = removeReferenceTopics(referenceTopics);
        }
        finally {
            theTopicsLock.unlock();
        }
        toReevaluate.forEach(
            p -> topicViewEvaluation.requestReevaluationOfTopicAgainstView(p.getFirst(), p.getSecond(), null));
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    }

    @Override
    public void removeRemoteTopics(final List<RemoteTopic> topics) {
        final List<Pair<ReferenceSource, String>> toReevaluate = new ArrayList<>();
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            // Batch form of removeRemoteTopic: the reference topics of every listed topic are
            // removed in one call, and all re-evaluation requests wait until the lock is released.
            final List<ReferenceTopic> referenceTopics = new ArrayList<>(topics.size());
            topics.forEach(
                topic -> {
                    topicViewEvaluation.evaluateSourceTopicRemoval(topic, referenceTopics::add);
                    removeFromTopicRemovalManager(topic);
                    toReevaluate.addAll(topicViewEvaluation.topicRemoved(topic));
                });
            removed = removeReferenceTopics(referenceTopics);
        }
        finally {
            theTopicsLock.unlock();
        }
        toReevaluate.forEach(
            p -> topicViewEvaluation.requestReevaluationOfTopicAgainstView(p.getFirst(), p.getSecond(), null));
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    }

    /**
     * The owner test used by stream updates: the topic itself decides whether the principal is
     * authorised on it.
     */
    private static Predicate<AuthenticatedPrincipal> isTopicOwner(Topic topic) {
        return topic::isPrincipalAuthorised;
    }

    @Override
    public void delayedPublish(final DerivedReferenceTopic<?> topic) {
        theTopicsLock.lock();
        try {
            synchronized (topic.lock()) {
                // A delayed topic may be removed before its delay ends, and such topics are
                // ignored.
                if (topic.isRemoved()) {
                    // The topic has been depublished since the delay elapsed.
                    // Ignore it
                    return;
                }

                // Publication moves the topic from UNPUBLISHED_REFERENCE to REFERENCE and only
                // then announces it to multiplexers. Session-path marking follows once the topic's
                // lock is released.
                topic.assertAndSetState(TopicState.UNPUBLISHED_REFERENCE, TopicState.REFERENCE);
                notifyAddOrAttach(topic);
            }

            markPotentialSessionPathsAndEvaluateSelections(topic);
        } finally {
            theTopicsLock.unlock();
        }
    }

    @Override
    public void delayedRemove(final List<DerivedReferenceTopic<?>> topics) {
        final Collection<Topic> removed;
        theTopicsLock.lock();
        try {
            // Every topic must already be published. Removal uses TOPIC_VIEW_IMMEDIATE so
            // canRemove skips delayRemoval, which would otherwise queue the removal again.
            topics.forEach(TopicManagerImpl::assertIsPublishedReference);

            try {
                removed = internalRemoveTopics(topics, t -> true, TOPIC_VIEW_IMMEDIATE);
            } catch (NotPartitionOwnerException e) {
                throw new AssertionError(e);
            }
        }
        finally {
            theTopicsLock.unlock();
        }
        topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    }

    private static void assertIsPublishedReference(final DerivedReferenceTopic<?> topic) {
        final TopicState state = topic.getTopicState();
        // Delayed operations only apply to published reference topics; any other state is an
        // IllegalStateException.
        if (state != TopicState.REFERENCE) {
            throw new IllegalStateException("Unexpected state for " + topic + ": " + state);
        }
    }

    @Override
    public void delayedUpdate(final DerivedReferenceTopic<?> topic, final IBytes value) {
        assertIsPublishedReference(topic);

        // The value topic's lock is taken before the reference topic's. Removed topics are skipped
        // because their removal may overtake a queued update.
        synchronized (topic.getValueTopic().lock()) {
            synchronized (topic.lock()) {
                if (!topic.isRemoved()) {
                    topic.newValue(null, value);
                }
            }
        }
    }

    @Override
    public void delayedApplyDelta(final DerivedReferenceTopic<?> topic, final IBytes delta) {
        assertIsPublishedReference(topic);

        // Same locking and removal check as delayedUpdate, applying a delta instead of a full
        // value.
        synchronized (topic.getValueTopic().lock()) {
            synchronized (topic.lock()) {
                if (!topic.isRemoved()) {
                    topic.newDelta(delta);
                }
            }
        }
    }

    public void setLockAssertionsEnabled(boolean b) {
        this.lockAssertionsEnabled = b;
    }

    private void assertThreadHasTopicsLock() {
        // Passes when the current thread holds theTopicsLock or when lock assertions are turned
        // off; it only fires with Java assertions enabled.
        assert theTopicsLock.isHeldByCurrentThread() || !lockAssertionsEnabled;
    }

    @Override
    public final ReferenceSource getTopic(final String serverName, final String path) {
        // A null server name means a local topic found by path; any other name looks up a remote
        // topic held by topic view evaluation.
        return
                serverName == null
                            ? (ReferenceSource) topicTree.findTopic(path)
                            : topicViewEvaluation.getRemoteTopic(serverName, path);
    }

    @Override
    public final ReferenceSource getTopic(final String serverName, final int topicId) {
        // Same as the path form, looking topics up by id.
        return serverName == null
                            ? (ReferenceSource) topicTree.getTopicById(topicId)
                            : topicViewEvaluation.getRemoteTopic(serverName, topicId);
    }

    @Override
    public final boolean principalCanRead(String path, AuthenticatedPrincipal principal) {
        // Read access is decided by path permissions alone, without the ownership rule used
        // elsewhere.
        return theAuthorisation.hasPathAccess(principal, READ_TOPIC_PERMISSIONS, path);
    }

    @Override
    public void updatePotentialSessionPaths(
            String sourceBranch,
            List<InternalBranchMapping> branchMappings) {
        // Recomputes potential session paths for one source branch and collects every affected
        // node, so selections are evaluated in a single broadcast at the end.
        final List<IdentifiedTopicNodeImpl> toRevaluate = new ArrayList<>();
        final List<String> toUnmark = new ArrayList<>();
        theTopicsLock.lock();
        try {
            forEachTopicNodeInBranch(sourceBranch, sp -> {
                String path = sp.getPath();
                if (sp instanceof TopicImpl) {
                    // Unmark the existing paths here to ensure we recompute selections only once.
                    if (branchMappings.isEmpty() && !branchMappingQuery.belongsToSourceBranch(path)) {
                        if (sp.isPotentialSessionPath()) {
                            toUnmark.add(path);
                        }
                        else {
                            toRevaluate.add((TopicImpl) sp);
                        }
                    }
                    else {
                        final TopicImpl topic = (TopicImpl) sp;
                        topic.setIsPotentialSessionPath(true);
                        toRevaluate.add(topic);
                    }
                }
                else if (sp.isPotentialSessionPath()) {
                    // A non-topic identified node stays only while it is still a session path with
                    // a target topic; otherwise it is unmarked and may be pruned.
                    if (branchMappingQuery.isPotentialSessionPathWithTargetTopic(path)) {
                        toRevaluate.add((IdentifiedTopicNodeImpl) sp);
                    }
                    else {
                        toUnmark.add(path);
                    }
                }
            });

            unmarkPotentialSessionPaths(toUnmark.stream(), toRevaluate::add);

            // Each topic under a mapping's target branch marks the matching path under the source
            // branch. Example: source s, target t and topic t/x mark s/x.
            branchMappings.forEach(bm -> {
                String targetBranch = bm.getTopicTreeBranch();
                forEachTopicNodeInBranch(targetBranch, targetNode -> {
                    if (targetNode instanceof Topic) {
                        markPotentialSessionPath(
                                sourceBranch + targetNode.getPath().substring(targetBranch.length()),
                                toRevaluate::add);
                    }
                });
            });

            evaluateSessionPathSelections(toRevaluate);
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    /**
     * Performs an action against each topic node in a particular branch (including the branch root node at the
     * supplied path).
     *
     * @param path the branch root node path
     * @param action the action
     */
    private void forEachTopicNodeInBranch(String path, Consumer<TopicNode> action) {
        // A missing branch root means the action is never called.
        final TopicNode branchRoot = topicTree.findDescendant(path);
        if (branchRoot != null) {
            action.accept(branchRoot);
            branchRoot.forEachDescendant(action);
        }
    }

    /**
     * Marks the potential session paths for a given topic and evaluates session path selections.
     *
     * @param topic the topic being updated
     */
    private void markPotentialSessionPathsAndEvaluateSelections(final Topic topic) {
        // Marks every session path mapped to the topic's path, creating identified nodes where
        // needed. If the topic lies in a source branch it is marked too, which needs it to be a
        // TopicImpl.
        final String path = topic.getPath();
        final List<IdentifiedTopicNodeImpl> nodes =
            branchMappingQuery.sessionPathsFor(path)
                .stream()
                .map(this::markPotentialSessionPath)
                .collect(Collectors.toCollection(ArrayList::new));
        if (branchMappingQuery.belongsToSourceBranch(path)) {
            final TopicImpl topicImpl = (TopicImpl) topic;
            topicImpl.setIsPotentialSessionPath(true);
            nodes.add(topicImpl);
        }
        evaluateSessionPathSelections(nodes);
    }

    private void evaluateSessionPathSelections(final Collection<? extends IdentifiedTopicNodeImpl> nodes) {
        if (!nodes.isEmpty()) {
            // One broadcast evaluates all nodes on each multiplexer; an empty collection sends
            // nothing.
            multiplexerManager.broadcast(s ->
                nodes.forEach(n -> s.evaluateSessionPathSelections(n.getTopicId(), n.getPath())));
        }
    }

    // Note: must call with theTopicsLock held
    private IdentifiedTopicNodeImpl markPotentialSessionPath(String path) {
        // Marks without reporting newly marked nodes; the caller uses the returned node instead.
        return markPotentialSessionPath(path, x -> { });
    }

    // Note: must call with theTopicsLock held
    private IdentifiedTopicNodeImpl markPotentialSessionPath(
        String path,
        Consumer<IdentifiedTopicNodeImpl> onMarked) {
        // A TopicImpl is flagged, and reported only if it was not already marked. An existing
        // identified node is returned without being reported. A plain node is replaced by an
        // identified node with a fresh id. A missing path is created with any intermediate plain
        // nodes.
        assertThreadHasTopicsLock();
        final TopicNode existing = topicTree.findDescendant(path);
        if (existing instanceof TopicImpl) {
            final TopicImpl topic = (TopicImpl) existing;
            if (!topic.isPotentialSessionPath()) {
                topic.setIsPotentialSessionPath(true);
                onMarked.accept(topic);
            }
            return topic;
        }

        if (existing instanceof IdentifiedTopicNodeImpl) {
            return ((IdentifiedTopicNodeImpl) existing);
        }

        final IdentifiedTopicNodeImpl node =
                new IdentifiedTopicNodeImpl(
                    path,
                    theTopicContext,
                    topicIdGenerator.nextTopicId());
        if (existing != null) {
            replaceNode(existing, node);
            existing.setParent(null);
        }
        else {
            try {
                addTopicNodeToTree(findParent(path), node);
            }
            catch (TopicAddInvalidPathException e) {
                // Session paths come from branch mappings rather than callers, so an invalid one
                // is an IllegalArgumentException rather than an add failure.
                throw new IllegalArgumentException("Invalid potential session path " + path, e);
            }
        }

        onMarked.accept(node);

        return node;
    }

    private void updateSessionPathsForRemovedTopics(List<Topic> removed) {
        // Session paths mapped from the removed topics are unmarked once, after duplicates are
        // dropped. Paths that still have a target topic are kept.
        unmarkPotentialSessionPaths(
            removed.stream()
                .map(Topic::getPath)
                .map(branchMappingQuery::sessionPathsFor)
                .flatMap(Collection::stream)
                .distinct()
                .filter(sessionPath -> !branchMappingQuery.isPotentialSessionPathWithTargetTopic(sessionPath)),
            node -> { });
    }

    private void unmarkPotentialSessionPaths(
        Stream<String> paths,
        Consumer<? super IdentifiedTopicNodeImpl> onUmarked) {
        // Topics at the paths are only unflagged and reported, never removed. Identified nodes are
        // sorted by path for pruning. Missing and plain nodes are dropped.
        List<IdentifiedTopicNodeImpl> sorted =
            paths
                .map(topicTree::findDescendant)
                .filter(n -> {
                    if (n instanceof TopicImpl) {
                        final TopicImpl topic = (TopicImpl) n;
                        topic.setIsPotentialSessionPath(false);
                        onUmarked.accept(topic);
                        return false;
                    }

                    return n instanceof IdentifiedTopicNodeImpl;
                })
                .map(IdentifiedTopicNodeImpl.class::cast)
                .sorted(Comparator.comparing(PathBinding::getPath))
                .collect(Collectors.toList());

        if (sorted.isEmpty()) {
            return;
        }

        // Predicate that can be used to decide if a descendant node is removable. Note that it is
        // assumed to be used in a traversal from lexicographically smaller paths to larger so that
        // the state can be kept in a single pointer "i" to the items in the sorted path list.
        final Predicate<TopicNode> canRemove = new Predicate<TopicNode>() {
            // Index of the first sorted path not yet passed; it only moves forward, because nodes
            // are tested in ascending path order.
            private int i = 0;
            @Override
            public boolean test(final TopicNode t) {
                // Topics are never removable and plain nodes always are. An identified node is
                // removable only if its path is in the sorted list. Example: with [a/x, a/y],
                // testing a/x gives true, while a/z moves past both entries and gives false.
                if (t instanceof Topic) {
                    return false;
                }
                else if (!(t instanceof IdentifiedTopicNodeImpl)) {
                    return true;
                }

                while (i < sorted.size()) {
                    IdentifiedTopicNodeImpl peek = sorted.get(i);
                    int c = t.getPath().compareTo(peek.getPath());
                    if (c < 0) {
                        return false;
                    }
                    else if (c == 0) {
                        return true;
                    }
                    ++i;
                }
                return false;
            }
        };
        // A sequential reduce carrying the last pruned branch, so nodes under it are skipped; the
        // combiner is never used on a sequential stream. Every node is reported as unmarked,
        // skipped ones included.
        sorted.stream().reduce(
            (TopicNode)null,
            (lastRemovedBranch, n) -> {
                final TopicNode result;
                if (lastRemovedBranch != null && ServerTopicPathUtilities.isParentOf(lastRemovedBranch.getPath(), n.getPath())) {
                    result = lastRemovedBranch;
                }
                else {
                    result = removePotentialSessionPathNode(n, canRemove);
                }

                onUmarked.accept(n);

                return result;
            },
            (x, y) -> {
                throw new UnsupportedOperationException();
            });
    }

    // Note: must call with theTopicsLock held
    private TopicNode removePotentialSessionPathNode(IdentifiedTopicNodeImpl node, Predicate<TopicNode> canRemove) {
        assertThreadHasTopicsLock();

        // Don't prune if there are potential session paths or targets or local
        // topics on this path
        if (node.hasDescendant(n -> !canRemove.test(n), n -> false)) {
            final TopicNode result = new TopicNodeImpl(node.getPath(), theTopicContext);
            replaceNode(node, result);
            node.setParent(null);
            return null;
        }

        // Otherwise the highest removable ancestor is detached, and every node below it leaves the
        // path index.
        final TopicNode branchRoot = findRemovalRoot(node, canRemove);
        topicTree.removeTopicNodeFromIndex(branchRoot);
        branchRoot.getParent().detachChild(branchRoot);
        branchRoot.forEachDescendant(topicTree::removeTopicNodeFromIndex);

        return branchRoot;
    }

    @Override
    public final void updateOrAddPreservedReferenceTopic(
            final String path,
            final ReferenceSource matchedTopic,
            final TopicViewModel topicView,
            final TopicSpecification specification,
            final TopicViewEvaluationContextUpdate currentEvaluationContext,
            final IBytes value) {
        // A reference topic from the same source and view is updated, through the preserved-adds
        // queue if an add is pending there. A topic from another view needs permission and
        // precedence before the add is queued. A non-reference topic, or no permission for a new
        // topic, drops the request.
        final Topic topic = topicTree.findTopic(path);
        if (topic instanceof ReferenceTopic) {
            final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
            synchronized (referenceTopic.lock()) {
                assert !topic.isRemoved() : topic;
                if (referenceTopic.wasCreatedBy(matchedTopic, topicView)) {
                    assert referenceTopic instanceof DerivedReferenceTopic<?> : referenceTopic;
                    // queueUpdateIfPending returning false means no preserved add is pending, so
                    // the update is applied directly when the evaluation context allows.
                    if (!theTopicViewPreservedAdds.queueUpdateIfPending(
                            path,
                            matchedTopic,
                            specification,
                            topicView,
                            currentEvaluationContext,
                            value)) {
                        if (referenceTopic.canBeUpdatedBy(currentEvaluationContext)) {
                            updateReferenceTopic(
                                    referenceTopic,
                                    topicView,
                                    currentEvaluationContext,
                                    null,
                                    value,
                                    null);
                        }
                    }
                    return;
                }
                else if (!viewCanAdd(topicView, path) || !viewCanReplace(topicView, referenceTopic)) {
                    LOG.debug("Topic view {} does not have permission to create a topic at {} or the precendence to replace a topic that is already there", topicView, path);
                    return;
                }
            }
        }
        else if (topic != null || !viewCanAdd(topicView, path)) {
            LOG.debug("Topic view {} cannot create a topic at {} because there is already a non reference topic there or it does not have adequate permissions", topicView, path);
            return;
        }

        theTopicViewPreservedAdds.queueAddOrUpdate(
                path,
                matchedTopic,
                specification,
                topicView,
                currentEvaluationContext,
                value);
    }

    @Override
    public final boolean tryAddOrUpdatePreservedReferenceTopic(
            final String path,
            final ReferenceSource matchedTopic,
            final TopicViewModel topicView,
            final TopicSpecification specification,
            final TopicViewEvaluationContextUpdate currentEvaluationContext,
            final IBytes value) {
        // Returns false if the lock is busy. Once the lock is held it returns true even when
        // addReferenceTopic declines the add for lack of permission or precedence.
        if (!theTopicsLock.tryLock()) {
            return false;
        }
        try {
            final Topic topic = topicTree.findTopic(path);
            if (topic instanceof ReferenceTopic) {
                final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
                synchronized (referenceTopic.lock()) {
                    // The topic is updated only when it comes from the same source and view,
                    // accepts this evaluation context and has not been removed. Anything else goes
                    // through addReferenceTopic, which makes its own checks.
                    if (referenceTopic.wasCreatedBy(matchedTopic, topicView)
                            && referenceTopic.canBeUpdatedBy(currentEvaluationContext)
                            && !topic.isRemoved()) {
                        updateReferenceTopic(
                                referenceTopic,
                                topicView,
                                currentEvaluationContext,
                                null,
                                value,
                                null);
                        return true;
                    }
                }
            }
            // Otherwise add the reference topic
            addReferenceTopic(
                path,
                matchedTopic,
                specification,
                topicView,
                value);
            return true;
        }
        finally {
            theTopicsLock.unlock();
        }
    }

    private boolean viewCanAdd(TopicViewModel topicView, String path) {
        // The check uses the view's own authenticated principal, not the current session's.
        if (!theAuthorisation.hasPathAccess(
                topicView.getAuthenticatedPrincipal(),
                MODIFY_TOPIC_PERMISSIONS,
                path)) {
            LOG.debug("Topic view {} did not have permission to modify the path {}", topicView, path);
            return false;
        }
        return true;
    }

    private boolean viewCanReplace(
            final TopicViewModel topicView,
            final ReferenceTopic topic) {
        // topicViewEvaluation decides precedence between the two views; true lets the new view
        // replace the existing reference topic.
        return topicViewEvaluation.precedes(topicView, topic.getTopicView());
    }

    /**
     * Topic services function to create a new
     * {@link InternalTopicSpecification} from a topic type and properties.
     *
     * @param topicType the selector for the topic type to be added.
     * @param properties the topic properties.
     * @return the created topic specification.
     * @throws IllegalArgumentException If properties are invalid.
     */
    @Override
    public final InternalTopicSpecification<?> newInternalTopicSpecification(
            final TopicType topicType,
            final Map<String, String> properties) throws IllegalArgumentException {
        // Invalid properties surface as IllegalArgumentException from the specification factory.
        return
                topicSpecificationFactory.newInternalTopicSpecification(
                        topicType,
                        properties);
    }

    private static <T> CompletionStage<T> withDebugLogging(
            final String description,
            final CompletionStage<T> future) {
        // Logging is attached only if debug is enabled when the stage is wrapped. whenComplete
        // returns a stage with the same result or failure.
        if (LOG.isDebugEnabled()) {
            return
                future.whenComplete(
                    (r, e) ->
                        LOG.debug("{} -> {}", description, r, e));
        }
        else {
            return future;
        }
    }

    @Override
    public final CompletionStage<RangeQueryResult> rangeQuery(Topic topic, RangeQueryParameters parameters) {
        // Non-time-series topics fail with an incompatible time series error instead of being
        // queried.
        if (topic instanceof TimeSeriesQueryable) {
            return
                rangeQuery(
                    topic,
                    ((TimeSeriesQueryable) topic),
                    parameters);
        }
        return
                CompletableFutures.failedFuture(
                incompatibleTimeSeriesTopicException(
                        "Range query failed because topic '"
                                + topic
                                + "' is not a time series topic."));
    }

    @Override
    public void logSingleValueToTimeSeriesMappingMessage(String viewName) {
        LOG.warn("TOPIC_VIEW_SINGLE_VALUE_TO_TIME_SERIES", viewName);
    }

    /**
     * For all multiplexers, assert that the topic state is internally consistent. An exception will be thrown if the
     * method finds any inconsistency.
     *
     * @throws IllegalStateException if this {@link TopicManagerImpl}'s state is not considered consistent
     */
    public void assertTopicStateIsConsistent() throws IllegalStateException {
        // Each multiplexer state is checked under theTopicsLock. Failures are collected as
        // results, and any one of them is rethrown unchecked.
        theTopicsLock.lock();
        try {
            multiplexerManager.map(state -> {
                try {
                    state.assertTopicStateIsConsistent();
                    return null;
                }
                catch (final IllegalStateException e) {
                    return e;
                }
            }).stream()
                .filter(e -> e != null)
                .findAny()
                .ifPresent(
                    LambdaCheckedExceptionWorkarounds.<Throwable, RuntimeException>rethrow(t -> {
                        throw t;
                    }));
        }
        finally {
            theTopicsLock.unlock();
        }

    }

    /**
     * PERMISSION_CHECK requires UPDATE_TOPIC or ownership for updates and MODIFY_TOPIC for
     * modifications, throwing AccessDeniedException. NULL_CHECK performs no checks.
     */
    private enum PermissionChecker {
        PERMISSION_CHECK {
            @Override
            void checkUpdatePermission(final Topic topic, final Authorisation authorisation) {
                final AuthenticatedPrincipal authenticatedPrincipal = currentPrincipal();
                if (!topic.isPrincipalAuthorised(authenticatedPrincipal)
                        && !authorisation.hasPathAccess(
                                authenticatedPrincipal,
                                UPDATE_TOPIC_PERMISSIONS,
                                topic.getPath())) {
                    throw new AccessDeniedException("No permission to update topic " + topic.getPath());
                }
            }

            @Override
            void checkModifyPermission(final String path, final Authorisation authorisation) {
                if (!authorisation.hasPathAccess(
                            currentPrincipal(),
                            MODIFY_TOPIC_PERMISSIONS,
                            path)) {
                    throw new AccessDeniedException(path);
                }
            }
        },
        NULL_CHECK {
            @Override
            void checkUpdatePermission(final Topic topic, final Authorisation authorisation) {
            }

            @Override
            void checkModifyPermission(final String path, final Authorisation authorisation) {
            }
        };

        abstract void checkUpdatePermission(final Topic topic, final Authorisation authorisation);

        abstract void checkModifyPermission(final String path, final Authorisation authorisation);
    }

    /**
     * Hook for derived classes to perform a query for the given topic. By default, will attempt to query the given
     * queryable.
     *
     * @return a {@link CompletionStage} that will be resolved with the results of the query, or failed if the query
     *      cannot be executed or completed
     */
    protected CompletionStage<RangeQueryResult> rangeQuery(
        final Topic topic,
        final TimeSeriesQueryable queryable,
        final RangeQueryParameters parameters) {
        // The query runs on the calling thread and its result is wrapped in an already completed
        // stage.
        return CompletableFuture.completedFuture(queryable.query(parameters));
    }

    /**
     * Creation step supplied to the add paths, called once the topic id and path are chosen; an
     * invalid specification raises TopicAddSpecificationException.
     */
    @FunctionalInterface
    private interface PlainTopicFactory {

        UniversalTopic newTopic(int topicId, String path, TopicRemovalMonitor removalMonitor)
                throws TopicAddSpecificationException;
    }
}
