/*
 * Keeps the server's topic tree: it adds topics, reuses or replaces a topic already at the same
 * path, removes topics along with the reference topics derived from them, and keeps topic-view
 * reference topics, including delayed ones. One ReentrantLock, theTopicsLock, serialises changes
 * to the tree structure, the id index and topic-view evaluation state. The per-topic monitor from
 * topic.lock() holds back a new topic's value publication while it is bound into the tree. Each
 * add, promotion and removal is recorded through the RecoveryLogger, and multiplexer broadcasts or
 * tree changes may be deferred into actions handed to it. Potential session paths are tracked by
 * flagging topics or inserting IdentifiedTopicNodeImpl placeholders, as BranchMappingQuery
 * directs.
 */
package com.dortaria.diffusion.api.internal.topic;

import static com.dortaria.diffusion.api.internal.topic.TopicState.APPLICATION;
import static com.dortaria.diffusion.api.internal.topic.TopicState.CLUSTER;
import static com.dortaria.diffusion.api.internal.topic.TopicState.FANOUT;
import static com.dortaria.diffusion.api.internal.topic.TopicState.FILE;
import static com.dortaria.diffusion.api.internal.topic.TopicState.FILE_BLOCKED;
import static com.dortaria.diffusion.api.internal.topic.TopicState.REFERENCE;
import static com.dortaria.diffusion.api.internal.topic.TopicState.STALE;
import static com.dortaria.diffusion.api.internal.topic.TopicState.UNPUBLISHED_REFERENCE;
import static com.dortaria.diffusion.api.internal.topic.TopicState.initialTopicState;
import static com.dortaria.diffusion.client.types.PathPermission.MODIFY_TOPIC;
import static com.dortaria.diffusion.client.types.PathPermission.READ_TOPIC;
import static com.dortaria.diffusion.client.types.PathPermission.UPDATE_TOPIC;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;

import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMapping;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TopicFactory;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.data.TopicImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.Replicate;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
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
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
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
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ExceptionUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the {@link TopicServices} interface.
 * <p>
 * This class and its subclasses are responsible for administrative operations relating to topics such as
 * creation, removal and creating update streams.
 */
@ThreadSafe
public class TopicManagerImpl implements TopicServices, DelayedTopicServices {

  /**
   * Shared completed stage that removeTopicsAsync returns when it is given no topics or none of
   * them can be removed, so those calls allocate no future.
   */
  private static final CompletableFuture<Integer> ZERO_COMPLETED_FUTURE = CompletableFuture.completedFuture(0);
  private static final Logger LOG = I18nLogger.getLogger(TopicManagerImpl.class);
  /**
   * Shared details that getTopicRemovalDetails returns when a specification has no REMOVAL
   * property; all three constructor arguments are null.
   */
  private static final TopicRemovalDetails NULL_REMOVAL_DETAILS = new TopicRemovalDetails(null, null, null);

  /**
   * Single-permission sets passed to Authorisation.hasPathAccess by the checks below: modify for
   * add and remove, read for principalCanRead, update for supplying or setting a value.
   */
  private static final ImmutableEnumSet<PathPermission> MODIFY_TOPIC_PERMISSIONS = ImmutableEnumSet.of(MODIFY_TOPIC);
  private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS = ImmutableEnumSet.of(READ_TOPIC);
  private static final ImmutableEnumSet<PathPermission> UPDATE_TOPIC_PERMISSIONS = ImmutableEnumSet.of(UPDATE_TOPIC);

  private final LicenceQuery licence;

  /**
   * Global write lock for tree structure and topic-view evaluation. It is reentrant, so a public
   * entry point that holds it can call helpers that assert it is held. The try* methods use
   * tryLock and return false rather than block, leaving the caller to retry later.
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
   * When false, assertThreadHasTopicsLock passes whether or not the lock is held; it is volatile
   * so a change made through setLockAssertionsEnabled is seen by every thread.
   */
  private volatile boolean lockAssertionsEnabled = true;
  private final TopicIdGenerator topicIdGenerator;
  private final BranchMappingQuery branchMappingQuery;

  private final TopicViewPreservedAdds theTopicViewPreservedAdds;
  private final TopicTree topicTree;
  private final MultiplexerManager multiplexerManager;
  private final RecoveryLogger recoveryLogger;
  private final InternalTopicSpecificationFactory topicSpecificationFactory;
  /**
   * Shared sentinel for "no missing intermediate nodes". findParent swaps it for a fresh
   * ArrayDeque, found by an identity check, before the first push, so that code never adds to this
   * instance.
   */
  private static final Deque<String> EMPTY_QUEUE = new ArrayDeque<>();

  /**
   * Raw permission sets handed to AccessControl.check: MODIFY_TOPIC for the synchronous add,
   * UPDATE_TOPIC for stream set-value and apply-delta.
   */
  @SuppressWarnings("unchecked")
  private static final ImmutableEnumSet PERMISSIONS_FOR_ADD = ImmutableEnumSet.of(MODIFY_TOPIC);
  @SuppressWarnings("unchecked")
  private static final ImmutableEnumSet PERMISSIONS_FOR_SET_VALUE = ImmutableEnumSet.of(UPDATE_TOPIC);
  @SuppressWarnings("unchecked")
  private static final ImmutableEnumSet PERMISSIONS_FOR_APPLY_DELTA = ImmutableEnumSet.of(UPDATE_TOPIC);

  private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

  public TopicManagerImpl(
      final TopicContext topicContext,
      final TopicFactory topicFactory,
      final InternalTopicSpecificationFactory topicSpecificationFactory,
      final TopicRemovalManager topicRemovalManager,
      final TopicRemovalPolicyServices topicRemovalPolicyServices,
      final ServerTopicCount serverTopicCount,
      final LicenceQuery licence,
      final Authorisation authorisation,
      final ConstraintEvaluator constraintEvaluator,
      final TopicMetricsSource topicMetricsSource,
      final TopicViewEvaluation topicViewEvaluation,
      final DelayStore delayStore,
      final CommonThreadPools threadPools,
      final TopicIdGenerator topicIdGenerator,
      final BranchMappingQuery branchMappingQuery) {

    // Plain dependencies are stored first; the background pool must be read before the
    // preserved-adds helper is created, since that helper receives both this manager and the pool.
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
    backgroundThreadPool = threadPools.getBackgroundThreadPool();

    this.theTopicViewPreservedAdds = topicViewEvaluation
        .createTopicViewPreservedAdds(this, backgroundThreadPool);
    // These three come from the topic context rather than being passed in directly, and are read
    // on every add and remove.
    topicTree = topicContext.getTopicTree();
    multiplexerManager = topicContext.getMultiplexerManager();
    recoveryLogger = topicContext.getRecoveryLogger();
  }

  @Override
  public final Pair<UniversalTopic, AddTopicResult> addFanOutTopic(
      final String topicPath,
      final TopicSpecification specification,
      final RemoteTopicOrigin remoteTopicOrigin)
          throws TopicAddException, AccessDeniedException {

    // Uses the blocking addTopic path with OperationType.FANOUT and isReplicated false. Both
    // success and failure are logged at debug, and a failure is rethrown unchanged.
    try {
      final Pair<UniversalTopic, AddTopicResult> result =
          addTopic(
              topicPath,
              OperationType.FANOUT,
              specification,
              false,
              remoteTopicOrigin);

      LOG.debug("Added topic {}", topicPath);
      return result;
    }
    catch (final TopicAddException | AccessDeniedException ex) {
      LOG.debug("Failed to add topic {}", topicPath, ex);
      throw ex;
    }
  }

  private static TopicSpecification modifySpecification(TopicSpecification specification) {
    // When a REMOVAL policy is present and no _CREATOR is set, the encoded current principal is
    // stamped as _CREATOR; otherwise the specification comes back as given. Example: {REMOVAL: p}
    // becomes {REMOVAL: p, _CREATOR: encoded principal}. Reuse decisions compare specifications
    // with equals, so the stamped creator takes part in that comparison. removeExistingTopicAsync
    // uses equalsIgnoringCreator to report a creator-only mismatch separately.
    Map<String, String> properties = specification.getProperties();
    if (properties.containsKey("REMOVAL") && !properties.containsKey("_CREATOR")) {
      return specification.withProperty("_CREATOR", ServerPropertyUtils.encodeCreator(currentPrincipal()));
    }
    return specification;
  }

  @Override
  public TopicRemovalDetails getTopicRemovalDetails(
      final String topicPath,
      final Map<String, String> properties,
      final RemoteTopicOrigin remoteTopicOrigin)
          throws TopicAddSpecificationException {

    // Only a REMOVAL property produces real details. parsePolicy can reject the value with
    // TopicAddSpecificationException, which callers turn into an add failure before any tree
    // change.
    String removalProperty = properties.get("REMOVAL");
    if (removalProperty != null) {
      TopicRemovalPolicy removalPolicy = topicRemovalPolicyServices.parsePolicy(topicPath, removalProperty);
      return new TopicRemovalDetails(topicRemovalPolicyServices, removalPolicy, remoteTopicOrigin);
    }

    return NULL_REMOVAL_DETAILS;
  }

  @Override
  public boolean isOwnerOrHasPermissions(
      final AuthenticatedPrincipal principal,
      final String path,
      final ImmutableEnumSet<PathPermission> requiredPermissions) {

    // Because && binds tighter than ||, the topic's own owner check applies only when a topic
    // exists at the path. Otherwise, or when the principal is not the owner, the result comes from
    // the principal's path permissions.
    Topic topic = topicTree.findTopic(path);
    return topic != null && topic.isPrincipalAuthorised(principal)
        || theAuthorisation.hasPathAccess(principal, requiredPermissions, path);
  }

  private PlainTopicFactory plainTopicFactory(
      TopicSpecification specification,
      OperationType operationType,
      boolean isReplicated) {

    // The initial state is computed once, from the operation, topic type and replication flag,
    // when the factory is built. The returned lambda leaves id, path and removal monitor to the
    // caller, so an existing placeholder's id can be reused.
    TopicState initialState = initialTopicState(operationType, specification.getType(), isReplicated);
    return (topicId, path, removalMonitor) -> topicFactory.newTopic(
        topicId,
        path,
        initialState,
        isReplicated,
        specification,
        removalMonitor);
  }

  private PlainTopicFactory plainTopicFactory(
      TopicSpecification specification,
      OperationType operationType,
      boolean isReplicated,
      IBytes value) {

    // With no value this is the same as the three-argument factory; otherwise the topic is built
    // holding the value as unpublished, and bindTopicAsync later decides how to publish it.
    if (value == null) {
      return plainTopicFactory(specification, operationType, isReplicated);
    }

    TopicState initialState = initialTopicState(operationType, specification.getType(), isReplicated);
    return (topicId, path, removalMonitor) -> topicFactory.newTopicWithUnpublishedValue(
        topicId,
        path,
        initialState,
        isReplicated,
        specification,
        removalMonitor,
        value);
  }

  private UniversalTopic createTopicAndReplaceNode(
      OperationType operationType,
      PlainTopicFactory factory,
      TopicNode node,
      TopicRemovalDetails removalDetails)
          throws TopicAddException {

    UniversalTopic topic;
    // A placeholder IdentifiedTopicNodeImpl (a potential session path) hands its id and
    // session-path flag on to the new topic, so selections already made against that id stay
    // valid. Any other node gets a fresh id.
    if (node instanceof IdentifiedTopicNodeImpl) {
      IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) node;
      topic = factory.newTopic(identifiedTopicNode.getTopicId(), node.getPath(), removalDetails.createMonitor());
      topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
    }
    else {
      topic = factory.newTopic(topicIdGenerator.nextTopicId(), node.getPath(), removalDetails.createMonitor());
    }

    bindTopic(operationType, removalDetails, t -> replace(node, t), topic);

    return topic;
  }

  private UniversalTopic createTopicAndNodes(
      final String path,
      final OperationType operationType,
      final PlainTopicFactory factory,
      final TopicRemovalDetails removalDetails)
          throws TopicAddException {

    // findParent runs before the topic is built, so a path with an empty part throws before a
    // topic id is taken from the generator.
    final Pair<TopicTreeNode, Queue<String>> nodeAndPaths = findParent(path);
    final UniversalTopic topic = factory.newTopic(topicIdGenerator.nextTopicId(), path, removalDetails.createMonitor());
    bindTopic(operationType, removalDetails, t -> addTopicToTree(nodeAndPaths, t), topic);

    return topic;
  }

  private void bindTopic(
      final OperationType operationType,
      final TopicRemovalDetails removalDetails,
      final Consumer<Topic> mutation,
      final UniversalTopic topic)
          throws TopicAddLicenseLimitException {

    // Order matters: licence check, then a recovery log entry, then, under the topic's monitor,
    // metrics, the tree change, the multiplexer add and view monitoring. Session-path marking and
    // removal-policy registration follow after the monitor is released. The licence failure is
    // thrown before anything is logged or changed.
    if (!checkTopicCanBeAdded(operationType)) {
      throw new TopicAddLicenseLimitException();
    }

    // The blocking path always uses the factory without a value, so a new topic here should hold
    // no pre-commit value; this runs only with assertions enabled.
    assert valueToLogIsNull(topic) : topic;

    // Logged synchronously before the tree changes, unlike bindTopicAsync, which defers part of
    // the work to an action handed to the logger.
    recoveryLogger.addTopic(operationType, topic);

    // synchronise on the new topic to freeze value publication until topic is fully created
    synchronized (topic.lock()) {
      topic.initialiseTopicMetrics(topicMetricsSource.metricsFor(topic));

      // Mutate the tree on the new topic object
      mutation.accept(topic);

      // Multiplexers learn of the topic while its monitor is still held, so no value update can
      // reach them before the add itself.
      notifyAddOrAttach(topic, calculateReplicate(topic));

      topicViewEvaluation.monitorLocalTopic(topic);
    }

    // Runs outside the topic monitor; it may broadcast session-path selections and insert
    // placeholder nodes elsewhere in the tree.
    markPotentialSessionPathsAndEvaluateSelections(topic);
    removalDetails.addToRemovalManager(topicRemovalManager, topic);
  }

  private static boolean valueToLogIsNull(UniversalTopic topic) {
    // Reads the pre-commit value under the topic's monitor; because the only caller is an assert
    // statement, this does nothing unless assertions are enabled.
    synchronized (topic.lock()) {
      return topic.getPreCommitBinaryValue() == null;
    }
  }

  private CompletionStage<UniversalTopic> createTopicAndReplaceNodeAsync(
      OperationType operationType,
      TopicSpecification specification,
      TopicRemovalDetails removalDetails,
      IBytes initialValue,
      boolean isReplicated,
      TopicNode node) {

    // The removal monitor is created before the topic so every branch below passes the same one.
    PlainTopicFactory factory = plainTopicFactory(specification, operationType, isReplicated, initialValue);
    TopicRemovalMonitor monitor = removalDetails.createMonitor();

    UniversalTopic topic;
    try {
      // A TopicImpl still at the path here has been marked removed, for example when a removal has
      // not yet taken it out of the tree; the new topic is then given a fresh id.
      if (node instanceof TopicImpl) {
        // must assume id is due for reuse
        TopicImpl removedTopic = (TopicImpl) node;
        assert removedTopic.isRemoved() : removedTopic;
        topic = factory.newTopic(topicIdGenerator.nextTopicId(), node.getPath(), monitor);
      }
      else if (node instanceof IdentifiedTopicNodeImpl) {
        IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) node;
        topic = factory.newTopic(identifiedTopicNode.getTopicId(), node.getPath(), monitor);
        topic.setIsPotentialSessionPath(identifiedTopicNode.isPotentialSessionPath());
      }
      else {
        topic = factory.newTopic(topicIdGenerator.nextTopicId(), node.getPath(), monitor);
      }
    }
    catch (TopicAddSpecificationException e) {
      // Specification errors from the factory become a failed stage instead of a thrown exception,
      // matching the rest of the asynchronous API.
      return e.toApiFailedFuture();
    }

    // The returned stage completes with the new topic once the stage from bindTopicAsync (the
    // logger's add stage) completes; the tree has already changed by then.
    return bindTopicAsync(operationType, removalDetails, t -> replace(node, t), topic, initialValue)
        .thenApply(x -> topic);
  }

  private CompletionStage<UniversalTopic> createTopicAndNodesAsync(
      final OperationType operationType,
      final TopicSpecification specification,
      final TopicRemovalDetails removalDetails,
      final IBytes initialValue,
      final boolean isReplicated,
      final String path) {

    // Both an invalid path from findParent and a specification error from the factory become
    // failed stages; no id is consumed for an invalid path.
    final PlainTopicFactory factory = plainTopicFactory(specification, operationType, isReplicated, initialValue);
    try {
      final Pair<TopicTreeNode, Queue<String>> nodeAndPaths = findParent(path);
      final UniversalTopic topic =
          factory.newTopic(topicIdGenerator.nextTopicId(), path, removalDetails.createMonitor());
      return bindTopicAsync(operationType, removalDetails, t -> addTopicToTree(nodeAndPaths, t), topic, initialValue)
          .thenApply(x -> topic);
    }
    catch (TopicAddSpecificationException | TopicAddInvalidPathException e) {
      return e.toApiFailedFuture();
    }
  }

  private CompletionStage<Void> bindTopicAsync(
      final OperationType operationType,
      final TopicRemovalDetails removalDetails,
      final Consumer<Topic> mutation,
      final UniversalTopic topic,
      final IBytes initialValue) {

    // Licence failure is returned as a failed stage, before any permission check, logging or tree
    // change.
    if (!checkTopicCanBeAdded(operationType)) {
      return new TopicAddLicenseLimitException().toApiFailedFuture();
    }

    // Supplying a value also needs update permission (or ownership). An AccessDeniedException from
    // this check is not a TopicAddException, so it leaves as a thrown exception rather than a
    // failed stage.
    if (initialValue != null) {
      requireUpdatePermission(topic);
    }

    // synchronise on the new topic to freeze value publication until topic is fully created
    synchronized (topic.lock()) {
      topic.initialiseTopicMetrics(topicMetricsSource.metricsFor(topic));

      // Mutate the tree on the new topic object
      mutation.accept(topic);
      // Replication mode is fixed from the state the topic was created in, before any of the
      // deferred actions run.
      final Replicate replicate = calculateReplicate(topic);

      IBytes initialValueToLog = topic.getPreCommitBinaryValue();
      // A value prepared by the factory takes precedence over the raw initial value for
      // publishing. Only the prepared value is logged, and it may be null.
      final IBytes valueToPublish = (initialValueToLog != null) ? initialValueToLog : initialValue;
      Runnable afterAction;
      // Three publication orders. A null value: announce the topic only. A topic that does not
      // retain values: announce it first, then store and publish the value as a stateless update.
      // A retaining topic: store the value and announce it with a load message factory, so
      // subscribers receive the value as part of the add.
      if (topic.isNullValue(valueToPublish)) {
        afterAction = () -> {
          notifyAddOrAttach(topic, replicate);
          onAddTopicLogged(topic, removalDetails);
        };
      }
      else if (!topic.getTopicSpecification().retainsValue()) {
        afterAction = () -> {
          notifyAddOrAttach(topic, replicate);
          onAddTopicLogged(topic, removalDetails);
          // Re-enters the topic's monitor because the action runs after this block has exited,
          // possibly on another thread.
          synchronized (topic.lock()) {
            topic.storeInitialValue(operationType, valueToPublish);
            topic.publishInitialStatelessValue(valueToPublish);
          }
        };
      }
      else {
        // Message factory needs some part of the value so must be created now
        final LoadMessageFactory loadMessageFactory = topic.createLoadMessageFactory(valueToPublish);
        afterAction = () -> {
          topic.storeInitialValue(operationType, valueToPublish);
          notifyAddOrAttach(topic, replicate, loadMessageFactory);
          onAddTopicLogged(topic, removalDetails);
        };
      }

      // The topic is already in the tree when this returns; the chosen action is handed to the
      // logger, and the logger's stage is the result.
      return recoveryLogger.addTopicAsync(operationType, topic, initialValueToLog, afterAction);
    }

  }

  private void onAddTopicLogged(UniversalTopic topic, TopicRemovalDetails removalDetails) {
    // Takes the global lock because it can run from the logger's action outside addTopicAsync's
    // locked region; view monitoring and session-path marking both change shared tree state.
    theTopicsLock.lock();
    try {
      // Set up topic view monitoring
      topicViewEvaluation.monitorLocalTopic(topic);

      markPotentialSessionPathsAndEvaluateSelections(topic);

    }
    finally {
      theTopicsLock.unlock();
    }

    // Registered with the removal manager after the global lock is released, as bindTopic also
    // does.
    removalDetails.addToRemovalManager(topicRemovalManager, topic);
  }

  private CompletionStage<Void> logReusedTopicPromotionAsync(
      OperationType op,
      UniversalTopic topic,
      TopicState oldState,
      TopicState nextState,
      TopicRemovalDetails removalDetails) {
    assert !topic.isRemoved() : topic;

    LOG.trace("promote({}, {}, {})", topic, oldState, nextState);

    // Asserts the expected current state while switching. Only a promotion to FANOUT registers the
    // removal policy, since other reused states are not registered here.
    topic.assertAndSetState(oldState, nextState);
    if (nextState == FANOUT) {
      removalDetails.addToRemovalManager(topicRemovalManager, topic);
    }

    // The multiplexer notification is built after the state change, because
    // notifyMultiplexerOfPromotion reads the new state from the topic.
    return recoveryLogger.addMappingRecord(op, oldState, topic, notifyMultiplexerOfPromotion(topic, oldState));
  }

  private Runnable notifyMultiplexerOfPromotion(UniversalTopic topic, TopicState oldState) {
    // Only replicated topics change replication. Gaining an origin state (CLUSTER or APPLICATION)
    // from a non-origin one enables it; losing origin, or leaving STALE, for a non-origin state
    // disables it. Example: REPLICA to APPLICATION enables, APPLICATION to REPLICA disables,
    // CLUSTER to APPLICATION does nothing.
    TopicState newState = topic.getTopicState();
    if (topic.isReplicated()) {
      if (isOrigin(newState)) {
        if (!isOrigin(oldState)) {
          return () -> multiplexerManager.broadcast(state -> state.enableReplication(topic));
        }
      }
      else if (isOrigin(oldState) || oldState == STALE) {
        return () -> multiplexerManager.broadcast(state -> state.disableReplication(topic));
      }
    }
    return () -> {};
  }

  private static boolean isOrigin(TopicState state) {
    return state == CLUSTER || state == APPLICATION;
  }

  private ReferenceTopic createReferenceTopic(
      TopicNode existingNode,
      String path,
      ReferenceSource matchedTopic,
      TopicState initialState,
      TopicSpecification specification,
      TopicViewModel topicView,
      IBytes initialValue)
          throws TopicAddSpecificationException {

    // Same id rule as plain topics: a placeholder's id and session-path flag carry over, otherwise
    // a fresh id is taken.
    ReferenceTopic topic;
    if (existingNode instanceof IdentifiedTopicNodeImpl) {
      IdentifiedTopicNodeImpl identifiedTopicNode = (IdentifiedTopicNodeImpl) existingNode;
      topic =
          topicFactory.newReferenceTopic(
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

    // A time-series view of a time-series source replays every event the source already holds.
    // Only when no such source can be found is it seeded from the single supplied value,
    // attributed to the view's principal.
    if (topic instanceof DerivedTimeSeriesReferenceTopic) {
      // When referencing a time series value topic publish all values already present in the matched topic
      // Note: monitoring has already started which ensures that any new events will also be monitored.
      // It is much better to load all events from a time series value topic than simply the tail because it allows
      // time series topic views to preserve the events of an existing topic.
      DerivedTimeSeriesReferenceTopic timeSeriesReferenceTopic = (DerivedTimeSeriesReferenceTopic) topic;
      final TimeSeriesSource timeSeriesSource = timeSeriesSourceFor(matchedTopic);
      if (timeSeriesSource != null) {
        timeSeriesSource.allEvents().forEach(topic::initialiseValue);
      }
      else {
        timeSeriesReferenceTopic.initialiseFromValue(
            topicView.getAuthenticatedPrincipal().getPrincipal(), initialValue);
      }
    }
    else {
      topic.initialiseValue(initialValue);
    }
    return topic;
  }

  private static TimeSeriesSource timeSeriesSourceFor(final ReferenceSource matchedTopic) {
    // Looks through at most one reference level to find a time-series value topic; a reference
    // whose value topic is itself is ignored, and null means the caller falls back to the supplied
    // value.
    if (matchedTopic instanceof TimeSeriesSource) {
      return (TimeSeriesSource) matchedTopic;
    }
    else if (matchedTopic instanceof ReferenceTopic) {
      final ReferenceSource valueTopic = ((ReferenceTopic) matchedTopic).getValueTopic();
      if (valueTopic != matchedTopic && (valueTopic instanceof TimeSeriesSource)) {
        return (TimeSeriesSource) valueTopic;
      }
    }
    return null;
  }

  private void addTopicToTree(
      Pair<TopicTreeNode, Queue<String>> nodeAndPaths,
      Topic topic) {
    // Node index first, then id index, so lookups by path and by id both find the topic once this
    // returns.
    addTopicNodeToTree(nodeAndPaths, topic);
    topicTree.addTopicToIdIndex(topic);
  }

  private void addTopicNodeToTree(
      Pair<TopicTreeNode, Queue<String>> nodeAndPaths,
      TopicNode topicNode) {
    // Caller must hold theTopicsLock. The queue lists missing intermediate paths shallowest first;
    // each becomes a plain TopicNodeImpl under the previous one, and the given node goes at the
    // bottom. Example: adding a/b/c where only a exists gives queue [a/b]; a/b is created under a
    // and the node under a/b.
    assertThreadHasTopicsLock();
    TopicTreeNode nextParentNode = nodeAndPaths.getFirst();
    for (String p : nodeAndPaths.getSecond()) {
      TopicNode node = new TopicNodeImpl(p, theTopicContext);
      node.setParent(nextParentNode);
      nextParentNode.putChild(node);
      topicTree.addTopicNodeToIndex(node);
      nextParentNode = node;
    }
    topicNode.setParent(nextParentNode);
    nextParentNode.putChild(topicNode);
    topicTree.addTopicNodeToIndex(topicNode);
  }

  private boolean checkTopicCanBeAdded(OperationType operationType) {
    // A limit of zero or less means no limit. Otherwise a count equal to the limit already
    // refuses. Example: limit 100 with 100 topics refuses the 101st for an APPLICATION add, while
    // TOPIC_VIEW and REPLICA adds are never counted against it.
    int limit = licence.getTopicLimit();
    if (limit > 0 && shouldEnforceTopicLimitFor(operationType)) {
      if (serverTopicCount.getTopicCount() >= limit) {
        LOG.error("LICENCE_TOPIC_SIZE_LIMIT_EXCEEDED", limit);
        return false;
      }
    }

    return true;
  }

  private static boolean shouldEnforceTopicLimitFor(OperationType operationType) {
    switch (operationType) {
    case FILE_RECOVERY:
    case APPLICATION:
    case FANOUT:
      return true;
    // These two operations never create topics through the add paths, so reaching here with them
    // is a programming error.
    case FILE_TO_CLUSTER:
    case TOPIC_VIEW_IMMEDIATE:
      throw new IllegalArgumentException("Unexpected operation type: " + operationType);
    case TOPIC_VIEW:
    case REPLICA:
    case CLUSTER_RECOVERY:
      return false;
    default:
    // Can never reach here
      throw new IncompatibleClassChangeError();
    }
  }

  /**
   * Get the parent tree node of a fully qualified topic path.
   * @param path the topic path
   * @return the closest existing parent node and the paths of the missing intermediate nodes
   * @throws TopicAddInvalidPathException if the path contains an empty part
   */
  private Pair<TopicTreeNode, Queue<String>> findParent(String path) throws TopicAddInvalidPathException {
    // Walks the path upward one separator at a time until an existing node is found, pushing each
    // missing prefix so the deque ends shallowest first. Example: a/b/c with nothing present
    // returns the tree root and [a, a/b]; with a present it returns a and [a/b].
    Deque<String> subPaths = EMPTY_QUEUE;
    int i = next(path, path.length());
    while (i != -1) {
      final String subPath = path.substring(0, i);
      TopicNode parent = topicTree.findDescendant(subPath);
      if (parent != null) {
        return Pair.of(parent, subPaths);
      }
      else {
        if (subPaths == EMPTY_QUEUE) {
          subPaths = new ArrayDeque<>();
        }
        subPaths.push(subPath);
        i = next(path, i);
      }
    }
    return Pair.of(topicTree, subPaths);
  }

  private static int next(String path, int from) throws TopicAddInvalidPathException {
    // Finds the separator before position from. An empty part is detected when from is zero or the
    // separator sits just before from. Example: a//b fails at the second slash and a/ fails at
    // once; a/b returns 1, and a single-part path returns -1, which ends the walk.
    int next = path.lastIndexOf('/', from - 1);
    if (from == 0 || next == from - 1) {
      throw new TopicAddInvalidPathException("Topic path '" + path + "' contains an empty part");
    }
    return next;
  }

  private void notifyAddOrAttach(UniversalTopic topic, Replicate replicate) {
    // Parent paths are worked out before broadcasting. The topic is marked view-ready only after
    // every multiplexer has been told, and canPromoteAndReuse relies on that flag for STALE
    // topics.
    List<String> topicParents = pathsToClosestTopicParent(topic);
    TopicMetrics metrics = topic.getTopicMetrics();
    multiplexerManager.broadcast(state -> state.addTopic(topic, metrics, topicParents, replicate));
    topic.setTopicViewReady();
  }

  private void notifyAddOrAttach(UniversalTopic topic, Replicate replicate, LoadMessageFactory loadMessageFactory) {
    // Same as the two-argument form, but the multiplexers also receive the prepared load message
    // factory, so a retained initial value travels with the add.
    List<String> topicParents = pathsToClosestTopicParent(topic);
    TopicMetrics metrics = topic.getTopicMetrics();
    multiplexerManager.broadcast(state -> state.addTopic(topic, metrics, topicParents, replicate, loadMessageFactory));
    topic.setTopicViewReady();
  }

  private void notifyAddOrAttach(final ReferenceTopic topic) {
    final List<String> topicParents = pathsToClosestTopicParent(topic);
    final TopicMetrics metrics = topic.getTopicMetrics();
    final BroadcastMultiplexerEvent op;
    // Derived (transformed) references and plain references are announced through different
    // multiplexer operations; both are sent as one broadcast.
    if (topic instanceof DerivedReferenceTopic) {
      op = addMultiplexerDerivedTopic((DerivedReferenceTopic) topic, metrics, topicParents);
    }
    else {
      op = addMultiplexerReferenceTopic(topic, metrics, topicParents);
    }
    multiplexerManager.broadcast(op);
  }

  private static BroadcastMultiplexerEvent addMultiplexerReferenceTopic(
      ReferenceTopic referenceTopic,
      TopicMetrics metrics,
      List<String> topicParents) {
    // The value topic of a plain reference is cast to SourceTopic so the multiplexers can share
    // that source's state.
    SourceTopic sourceTopic = (SourceTopic) referenceTopic.getValueTopic();
    return state -> state.addReferenceTopic(referenceTopic, sourceTopic, metrics, topicParents);
  }

  private static BroadcastMultiplexerEvent addMultiplexerDerivedTopic(
      DerivedReferenceTopic referenceTopic,
      TopicMetrics metrics,
      List<String> topicParents) {
    // The subscriber counter is the first non-reference topic found by following the chain of
    // matched topics; its removal monitor is what the multiplexers receive.
    final BasicTopic subscriberCounter = resolveSubscriberCounter(referenceTopic.getMatchedTopic());
    final LoadMessageFactory loadMessagesFactory = referenceTopic.getLoadMessagesFactory();
    return state -> state
        .addDerivedTopic(
            referenceTopic,
            subscriberCounter.getTopicRemovalMonitor(),
            metrics,
            topicParents,
            loadMessagesFactory);
  }

  private static ReferenceSource resolveSubscriberCounter(ReferenceSource valueTopic) {
    // Recurses until the source is not a ReferenceTopic, so chains of references of any length end
    // at their underlying topic.
    if (valueTopic instanceof ReferenceTopic) {
      return resolveSubscriberCounter(((ReferenceTopic) valueTopic).getValueTopic());
    }
    return valueTopic;
  }

  private static List<String> pathsToClosestTopicParent(TopicNode baseNode) {
    // Collects ancestor paths upward and stops after the first ancestor that is a Topic, or at the
    // tree root. Example: for a/b/c where a is a topic and a/b a plain node, the result is [a/b,
    // a].
    List<String> paths = new ArrayList<>();
    TopicTreeNode nextParentNode = baseNode.getParent();
    while (nextParentNode instanceof TopicNode) {
      TopicNode nextParentTopicNode = (TopicNode) nextParentNode;
      paths.add(nextParentTopicNode.getPath());
      if ((nextParentTopicNode instanceof Topic)) {
        break;
      }
      nextParentNode = nextParentNode.getParent();
    }
    return paths;
  }

  @Override
  public CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
      String path,
      OperationType operationType,
      TopicSpecification specification,
      UpdateConstraint constraint,
      IBytes initialValue) {

    // Public entry for a non-replicated add; replicated adds come through the protected overload.
    return addTopicAsync(path, operationType, specification, constraint, initialValue, false);
  }

  protected final CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
      final String path,
      final OperationType operationType,
      final TopicSpecification specification,
      final UpdateConstraint constraint,
      final IBytes value,
      final boolean isReplicated) {

    // The private overload takes the value before the constraint, the reverse of this method's
    // parameter order.
    return withDebugLogging(
        "addAndSetTopic",
        addTopicAsync(path, operationType, specification, value, constraint, isReplicated));
  }

  @Override
  public CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
      String topicPath,
      TopicSpecification specification,
      UpdateConstraint constraint,
      IBytes initialValue) {

    // -1 partition and generation mark a stream created without replication context.
    return addTopicAndCreateUpdateStream(topicPath, specification, constraint, initialValue, false, -1, -1);
  }

  protected final CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
      String path,
      TopicSpecification specification,
      UpdateConstraint constraint,
      IBytes initialValue,
      boolean isReplicated,
      int partition,
      int generation) {

    return withDebugLogging("addTopicAndCreateUpdateStream", addTopicAsync(
        path,
        OperationType.APPLICATION,
        specification,
        initialValue,
        constraint,
        isReplicated)
        .thenApply(addResult -> {
          // The update stream is created on whichever topic was returned, newly created or reused,
          // so an existing matching topic also gets a fresh stream. Conflation is reported as on
          // unless the policy is exactly OFF.
          UniversalTopic topic = addResult.getFirst();
          UpdateStreamId streamId = topic.createUpdateStream(partition, generation);
          InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
          return new UpdateStreamAddTopicResponse(
              convertAddTopicResult(addResult.getSecond()),
              streamId,
              topicSpecification.retainsValue(),
              topicSpecification.getConflationPolicy() != InternalTopicSpecification.ConflationPolicy.OFF);
        }));

  }

  private static TopicCreationResult convertAddTopicResult(AddTopicResult added) {
    // Every result other than CREATED is reported as EXISTS.
    return added == AddTopicResult.CREATED ? TopicCreationResult.CREATED : TopicCreationResult.EXISTS;
  }

  private Pair<UniversalTopic, AddTopicResult> addTopic(
      @PathPermissions(MODIFY_TOPIC) String path,
      OperationType operationType,
      TopicSpecification suppliedSpecification,
      boolean isReplicated,
      RemoteTopicOrigin remoteTopicOrigin)
          throws TopicAddException, AccessDeniedException {

    // Checks MODIFY_TOPIC for the caller before the specification is touched; the whole add then
    // runs under theTopicsLock, including blocking waits for the logger.
    AccessControl.check(PERMISSIONS_FOR_ADD, path);

    TopicSpecification specification = modifySpecification(suppliedSpecification);
    final TopicRemovalDetails removalDetails = getTopicRemovalDetails(
        path,
        specification.getProperties(),
        remoteTopicOrigin);

    theTopicsLock.lock();
    try {
      // Unlike the asynchronous path this does not check isRemoved first; the existing topic's
      // monitor is held while reuse or removal is decided.
      TopicNode existingNode = topicTree.findDescendant(path);
      if (existingNode instanceof Topic) {
        Topic existingTopic = (Topic)existingNode;
        synchronized (existingTopic.lock()) {

          // If topic path and specification exactly match this reuse the
          // existing topic, otherwise remove the existing topic.
          if (existingTopic.getTopicSpecification().equals(specification)) {

            // Reuse here never carries a value and is never constrained, so only the state
            // transition decides whether reuse is possible.
            final CompletionStage<Void> reuseResult = reuseExistingTopicAsync(
                path,
                existingTopic,
                operationType,
                specification,
                isReplicated,
                Unconstrained.get(),
                removalDetails,
                null);

            if (reuseResult != null) {
              // Blocks until the promotion is logged; a repartition failure surfaces as
              // NotPartitionOwnerException and becomes TopicAddClusterRepartitionException below.
              waitForLogging(reuseResult);
              return Pair.of((UniversalTopic) existingTopic, TopicControl.AddTopicResult.EXISTS);
            }
            else {
              // topic cannot be reused so remove it and then discard the
              // existing topic node in favour of the one beneath it
              waitForLogging(removeExistingTopicAsync(existingTopic, operationType));
            }
          }
          else {
            waitForLogging(removeExistingTopicAsync(
                path,
                existingTopic,
                operationType,
                specification,
                isReplicated));
          }
        }

        // Looked up again because removal may have replaced the topic with a plain or placeholder
        // node, or detached it; a remaining node is replaced, and none means intermediate nodes
        // are created.
        existingNode = topicTree.findDescendant(path);
      }

      final UniversalTopic newTopic;
      final PlainTopicFactory factory = plainTopicFactory(specification, operationType, isReplicated);
      if (existingNode != null) {
        newTopic = createTopicAndReplaceNode(operationType, factory, existingNode, removalDetails);
      }
      else {
        newTopic = createTopicAndNodes(path, operationType, factory, removalDetails);
      }

      return Pair.of(newTopic, AddTopicResult.CREATED);

    }
    catch (NotPartitionOwnerException e) {
      throw new TopicAddClusterRepartitionException(path);
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  // Note: returns null if not possible to reuse the topic
  private CompletionStage<Void> reuseExistingTopicAsync(
      String path,
      Topic existingTopic,
      OperationType op,
      TopicSpecification specification,
      boolean newTopicIsReplicated,
      UpdateConstraint constraint,
      TopicRemovalDetails removalDetails,
      IBytes initialValue)
      throws TopicAddException {

    // nextTopicStateOnAddExists throws when the existing state cannot accept this operation at
    // all, before any constraint is checked.
    TopicState currentState = existingTopic.getTopicState();
    TopicState nextState = nextTopicStateOnAddExists(path, op, specification, newTopicIsReplicated, currentState);
    UniversalTopic universalTopic = (UniversalTopic) existingTopic;
    // No state change: only the update constraint is checked and any supplied value set.
    if (currentState == nextState) {
      checkConstraints(path, constraint, universalTopic);
      return maybeSetValue(op, universalTopic, initialValue);
    }
    else if (canPromoteAndReuse(universalTopic, nextState, initialValue)) {
      checkConstraints(path, constraint, universalTopic);

      // A replicated topic being taken over by recovery or a replica discards uncommitted updates
      // first. If a committed value remains, it is logged alongside the promotion record, and the
      // stage completes when both logs and the optional value update have completed.
      if (universalTopic.isReplicated()
          && (op == OperationType.CLUSTER_RECOVERY || op == OperationType.REPLICA)) {
        universalTopic.rollbackUncommittedUpdates();
        IBytes value = universalTopic.getPreCommitBinaryValue();

        if (value != null) {
          return logReusedTopicPromotionAsync(op, universalTopic, currentState, nextState, removalDetails)
              .thenCombine(recoveryLogger.updateValueAsync(op, universalTopic, value, () -> {
              }), (x, y) -> x)
              .thenCombine(maybeSetValue(op, universalTopic, initialValue), (x, y) -> y);

        }
      }
      // The final stage carries maybeSetValue's Void result; the promotion stage only has to
      // complete.
      return logReusedTopicPromotionAsync(op, universalTopic, currentState, nextState, removalDetails)
          .thenCombine(maybeSetValue(op, universalTopic, initialValue), (x, y) -> y);

    }
    // Null tells callers the topic cannot be reused and must be removed and recreated.
    return null;
  }

  private CompletionStage<?> removeExistingTopicAsync(
      final String path,
      final Topic existingTopic,
      final OperationType operationType,
      final TopicSpecification specification,
      final boolean newTopicIsReplicated)
          throws TopicAddException {

    // Computed before the checks below so an incompatible state fails first, even for alert
    // topics.
    final TopicState currentState = existingTopic.getTopicState();
    final TopicState nextState = nextTopicStateOnAddExists(
        path,
        operationType,
        specification,
        newTopicIsReplicated,
        currentState);

    // An existing alert topic may always be replaced (with a warning), but no topic may be
    // replaced by an alert topic. An APPLICATION add that would keep the same state fails rather
    // than replace; the message says whether only the creator differs.
    if (existingTopic.getTopicSpecification().isAlertTopic()) {
      LOG.warn("METRIC_ALERT_TOPIC_REPLACED", path, operationType);
    }
    else if (isAlertTopic(specification)) {
      throw new TopicAddExistsMismatchException("Topic '" + path + "' cannot be replaced with an alert topic");
    }
    else if (currentState == nextState && operationType == OperationType.APPLICATION) {
      if (existingTopic.getTopicSpecification().equalsIgnoringCreator(specification)) {
        LOG.warn("TOPIC_EXISTS_WITH_DIFFERENT_CREATOR", path);
        throw new TopicAddExistsMismatchException("Topic '" + path + "' owned by " + currentState
            + " already exists with a different creator");
      }
      else {
        throw new TopicAddExistsMismatchException("Topic '" + path + "' owned by " + currentState
            + " already exists with a different specification");
      }
    }

    return removeExistingTopicAsync(existingTopic, operationType);
  }

  private CompletionStage<?> removeExistingTopicAsync(Topic topic, OperationType op) {
    assertThreadHasTopicsLock();
    // A reference topic is removed straight away and reported complete. Otherwise removeTopicAsync
    // is called without session-path updates or reevaluation. If that did not mark the topic
    // removed, for example because the state forbids it, the stage fails with
    // IncompatibleTopicException.
    if (topic instanceof ReferenceTopic) {
      removeExistingReferenceTopic((ReferenceTopic) topic);
      return ConcurrencyUtilities.nullCompletedFuture();
    }
    else {
      CompletionStage<Boolean> result = removeTopicAsync(topic, op, false, false);
      if (topic.isRemoved()) {
        return result;
      }
      return CompletableFutures.failedFuture(
          new IncompatibleTopicException(
              "Topic '" +
                  topic.getPath() +
                  " already exists with a different specification in state " +
                  topic.getTopicState()));
    }
  }

  private static TopicState nextTopicStateOnAddExists(
      String path,
      OperationType op,
      TopicSpecification specification,
      boolean newTopicIsReplicated,
      TopicState currentState)
          throws TopicAddExistsIncompatibleException {

    // A null next state means this operation may not take over a topic in the current state.
    TopicState nextState = currentState.nextOnAddExists(op, specification.getType(), newTopicIsReplicated);
    if (nextState == null) {
      throw new TopicAddExistsIncompatibleException("Topic " + path + " in state " + currentState
          + " cannot be replaced by " + op);
    }
    return nextState;
  }

  private static boolean canPromoteAndReuse(UniversalTopic existingTopic, TopicState nextState, IBytes initialValue) {
    // CLUSTER, replica and APPLICATION topics can always be promoted and reused; file-recovered
    // topics depend on their value; a STALE topic waits until its topic view has been announced;
    // any other state is unexpected here.
    switch (existingTopic.getTopicState()) {
    case CLUSTER:
      return true;
    case REPLICA:
    case REPLICA_UPDATED:
    case APPLICATION:
      return true;
    case FILE:
    case FILE_BLOCKED:
      return canPromoteReuseFileRecoveredTopic(existingTopic, nextState, initialValue);
    case STALE:
      // A stale topic can only be reused once the topic view holding it is ready.
      return existingTopic.isTopicViewReady();
    default:
      throw new IllegalStateException(
          "canPromoteAndReuse called with topic in unexpected state: " + existingTopic
          + ", next state: " + nextState);
    }
  }

  private static boolean canPromoteReuseFileRecoveredTopic(
      UniversalTopic existingTopic,
      TopicState nextState,
      IBytes initialValue) {

    // Time-series topics recovered from file are never reused. Otherwise reuse is allowed when
    // becoming APPLICATION, when a new value is supplied, or when no recovered value is pending.
    // Example: a FILE topic with a pending value, taken by REPLICA without a value, is recreated
    // instead.
    return existingTopic.getTopicType() != TopicType.TIME_SERIES
        && (nextState == APPLICATION || initialValue != null || existingTopic.getPreCommitBinaryValue() == null);
  }

  private static boolean isAlertTopic(TopicSpecification specification) {
    return specification.getProperties().containsKey("_ALERT");
  }

  private void checkCanAddTopic(
      final String path,
      final UpdateConstraint constraint)
          throws AccessDeniedException, TopicAddConstraintFailureException {

    // Uses path permissions only, with no owner shortcut, since this runs when a new topic is
    // about to be created.
    if (!theAuthorisation.hasPathAccess(currentPrincipal(), MODIFY_TOPIC_PERMISSIONS, path)) {
      throw new AccessDeniedException(path);
    }

    // A null topic makes the constraint be evaluated as if no topic exists at the path.
    checkConstraints(path, constraint, null);
  }

  private void checkConstraints(
      final String path,
      final UpdateConstraint constraint,
      final UniversalTopic universalTopic)
          throws TopicAddConstraintFailureException {

    if (!constraintEvaluator.isSatisfied(constraint, universalTopic)) {
      throw new TopicAddConstraintFailureException(constraint, path);
    }
  }

  private CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
      final String path,
      final OperationType operationType,
      final TopicSpecification suppliedSpecification,
      final IBytes initialValue,
      UpdateConstraint constraint,
      final boolean isReplicated) {

    // First stage runs without theTopicsLock: if a matching, non-removed topic can be reused, only
    // its monitor is taken. Anything else falls through to the locked overload, which repeats the
    // lookup because the tree may change in between.
    final TopicSpecification specification = modifySpecification(suppliedSpecification);
    final TopicRemovalDetails removalDetails;
    try {
      removalDetails = getTopicRemovalDetails(path, specification.getProperties(), null);
    }
    catch (final TopicAddSpecificationException e) {
      return e.toApiFailedFuture();
    }

    final TopicNode existingNode = topicTree.findDescendant(path);
    if (existingNode instanceof Topic) {
      final Topic existingTopic = (Topic) existingNode;
      synchronized (existingTopic.lock()) {
        // If topic path and specification exactly match this reuse the
        // existing topic, otherwise remove the existing topic.
        try {
          if (!existingTopic.isRemoved() && existingTopic.getTopicSpecification().equals(specification)) {
            // Reuse with a value or constraint needs update permission on the existing topic.
            requireUpdatePermission(existingTopic);

            final CompletionStage<Void> reuseResult =
                reuseExistingTopicAsync(
                    path,
                    existingTopic,
                    operationType,
                    specification,
                    isReplicated,
                    constraint,
                    removalDetails,
                    initialValue);

            if (reuseResult != null) {
              final UniversalTopic universalTopic = (UniversalTopic) existingTopic;
              return reuseResult.thenApply(x -> Pair.of(universalTopic, AddTopicResult.EXISTS));
            }
          }
        }
        catch (final TopicAddException e) {
          // Add failures become failed stages; the topic's monitor is released on the way out of
          // the synchronized block.
          return e.toApiFailedFuture();
        }
      }
    }
    return addTopicAsync(path, operationType, specification, removalDetails, initialValue, constraint, isReplicated);
  }

  private CompletionStage<Pair<UniversalTopic, AddTopicResult>> addTopicAsync(
      final String path,
      final OperationType operationType,
      final TopicSpecification specification,
      final TopicRemovalDetails removalDetails,
      final IBytes initialValue,
      UpdateConstraint constraint,
      final boolean isReplicated) {

    // Holds theTopicsLock for the decision and the tree change, but not for the logging stages,
    // which complete later.
    theTopicsLock.lock();
    try {
      TopicNode existingNode = topicTree.findDescendant(path);
      if (existingNode instanceof Topic) {
        Topic existingTopic = (Topic) existingNode;
        synchronized (existingTopic.lock()) {
          // A topic already marked removed but still in the tree is replaced directly after
          // permission and constraint checks, with the result CREATED.
          if (existingTopic.isRemoved()) {
            checkCanAddTopic(path, constraint);
            return createTopicAndReplaceNodeAsync(operationType, specification, removalDetails, initialValue,
                isReplicated, existingTopic)
                .thenApply(t -> Pair.of(t, AddTopicResult.CREATED));
          }
          if (existingTopic.getTopicSpecification().equals(specification)) {
            requireUpdatePermission(existingTopic);
            final CompletionStage<Void> reuseResult =
                reuseExistingTopicAsync(path, existingTopic, operationType, specification, isReplicated, constraint,
                    removalDetails, initialValue);

            if (reuseResult != null) {
              final UniversalTopic universalTopic = (UniversalTopic) existingTopic;
              return reuseResult.thenApply(x -> Pair.of(universalTopic, AddTopicResult.EXISTS));
            }
            // Permission and constraint are checked before the old topic is removed, so a refused
            // add leaves the tree untouched.
            checkCanAddTopic(path, constraint);
            // topic cannot be reused so remove it and then discard the
            // existing topic node in favour of the one beneath it
            removeExistingTopicAsync(existingTopic, operationType);
          }
          else {
            checkCanAddTopic(path, constraint);
            // The removal stage is not waited on. If its tree change has not happened yet, the
            // lookup below still finds the marked-removed topic, which
            // createTopicAndReplaceNodeAsync replaces with a fresh id.
            removeExistingTopicAsync(path, existingTopic, operationType, specification, isReplicated);
          }
          existingNode = topicTree.findDescendant(path);
        }
      }
      else {
        // No topic at the path: only permission and constraint need checking before creation.
        checkCanAddTopic(path, constraint);
      }
      CompletionStage<UniversalTopic> newTopic;
      if (existingNode != null) {
        newTopic = createTopicAndReplaceNodeAsync(operationType, specification, removalDetails, initialValue,
            isReplicated, existingNode);
      }
      else {
        newTopic = createTopicAndNodesAsync(operationType, specification, removalDetails, initialValue, isReplicated,
            path);
      }
      return newTopic.thenApply(t -> Pair.of(t, AddTopicResult.CREATED));
    }
    catch (TopicAddException e) {
      return e.toApiFailedFuture();
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  private static CompletionStage<Void> maybeSetValue(
      OperationType op,
      UniversalTopic universalTopic,
      IBytes value) {

    if (value != null) {
      // A null value leaves the topic as it is and completes at once.
      return universalTopic.setAsync(op, value);
    }
    return ConcurrencyUtilities.nullCompletedFuture();
  }

  @Override
  public CompletionStage<EventMetadata> append(final TimeSeriesTopic topic, String principal, DataType<?> dataType, IBytes value) {
    // Time-series appends, including the timestamped form and edits, are delegated to the topic
    // with the principal used for event metadata.
    return topic.append(principal, dataType, value);
  }

  @Override
  public CompletionStage<EventMetadata> append(final TimeSeriesTopic topic, String principal, DataType<?> dataType, IBytes value, long timestamp) {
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

    // The authorisation consumer receives the original event's metadata, so the topic can check
    // the edit before it happens.
    return topic.edit(principal, dataType, value, originalSequence, authorisation);
  }

  @Override
  public CompletionStage<Void> isUpdateStreamValid(UpdateStreamId updateStreamId) {
    // Resolved by the topic id carried in the stream id, so a topic replaced under a fresh id is
    // reported as removed.
    final Topic internalTopic = getTopicForStream(updateStreamId);
    if (internalTopic == null) {
      return CompletableFutures.failedFuture(new NoSuchTopicException("The topic has been removed"));
    }
    if (internalTopic instanceof UniversalTopic) {
      UniversalTopic universalTopic = (UniversalTopic) internalTopic;
      // A stream becomes invalid after a non-stream update or after a newer stream is created on
      // the topic.
      if (universalTopic.isStreamValid(updateStreamId)) {
        return ConcurrencyUtilities.nullCompletedFuture();
      }
      else {
        return CompletableFutures.failedFuture(new InvalidUpdateStreamException(
            "The update stream has been invalidated by a non-stream update or the creation of a new update stream"));
      }
    }
    return CompletableFutures.failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
  }

  @Override
  public CompletionStage<Void> streamSetValue(final UpdateStreamId expectedStreamId, final IBytes byteValue) {
    Topic internalTopic = getTopicForStream(expectedStreamId);
    if (internalTopic == null) {
      return CompletableFutures.failedFuture(new NoSuchTopicException("The topic has been removed"));
    }
    if (internalTopic instanceof UniversalTopic) {
      UniversalTopic universalTopic = (UniversalTopic) internalTopic;
      // Stream updates from clients always use the APPLICATION operation type.
      return streamSetValue(universalTopic, OperationType.APPLICATION, expectedStreamId, byteValue);
    }
    else {
      return CompletableFutures.failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
    }
  }

  private Topic getTopicForStream(UpdateStreamId expectedStreamId) {
    // Looks up by id in the tree's id index; null when no topic with that id is indexed.
    return topicTree.getTopicById(expectedStreamId.getTopicId());
  }

  private static CompletionStage<Void> streamSetValue(
      final @PathPermissions(value = UPDATE_TOPIC, unless = "isTopicOwner(topic)") UniversalTopic topic,
      final OperationType operationType,
      final UpdateStreamId expectedStreamId,
      final IBytes byteValue) {

    // Owners are exempt: the predicate from isTopicOwner lets a principal authorised on the topic
    // through without UPDATE_TOPIC, matching the annotation on the parameter.
    AccessControl.check(PERMISSIONS_FOR_SET_VALUE, topic, isTopicOwner(topic));
    return topic.internalStreamSetValue(operationType, expectedStreamId, byteValue);
  }

  @Override
  public CompletionStage<Void> streamApplyDelta(final UpdateStreamId expectedStreamId, final IBytes byteValue) {
    // Same lookup and failure cases as streamSetValue, but applies a delta to the stream's current
    // value.
    Topic internalTopic = getTopicForStream(expectedStreamId);
    if (internalTopic == null) {
      return CompletableFutures.failedFuture(new NoSuchTopicException("The topic has been removed"));
    }
    if (internalTopic instanceof UniversalTopic) {
      UniversalTopic universalTopic = (UniversalTopic) internalTopic;
      return streamApplyDelta(universalTopic, OperationType.APPLICATION, expectedStreamId, byteValue);
    }
    else {
      return CompletableFutures.failedFuture(new IllegalStateException("Unexpected topic: " + internalTopic));
    }
  }

  private static CompletionStage<Void> streamApplyDelta(
      final @PathPermissions(value = UPDATE_TOPIC, unless = "isTopicOwner(topic)") UniversalTopic topic,
      final OperationType operationType,
      final UpdateStreamId expectedStreamId,
      final IBytes delta) {

    // Same owner exemption as streamSetValue.
    AccessControl.check(PERMISSIONS_FOR_APPLY_DELTA, topic, isTopicOwner(topic));
    return topic.internalStreamApplyDelta(operationType, expectedStreamId, delta);
  }

  @GuardedBy("theTopicsLock")
  private List<Topic> internalRemoveTopics(
      Collection<? extends Topic> topics,
      Predicate<? super Topic> filter,
      OperationType op) {

    // Caller must hold theTopicsLock. markRemoved is the last filter, so only topics that pass the
    // caller's filter and canRemove are claimed. A topic already removed concurrently fails
    // markRemoved and is skipped.
    assertThreadHasTopicsLock();

    // Mark eligible topics as removed
    List<Topic> toRemove = topics.stream()
        .filter(filter)
        .filter(t -> canRemove(op, t))
        .filter(Topic::markRemoved)
        .collect(Collectors.toList());
    if (toRemove.isEmpty()) {
      return toRemove;
    }

    // Logged synchronously, without an after action, so the tree and multiplexers change here on
    // the calling thread.
    recoveryLogger.removeNonReplicatedTopics(op, toRemove);

    // Include the reference topics dependent on the topics.
    List<ReferenceTopic> referenceTopicsToRemove = new ArrayList<>();
    // Dependent reference topics are appended so tree removal, session-path cleanup and
    // multiplexer notices cover them too; reevaluation is left to callers, who do it outside the
    // lock.
    toRemove.forEach(topic -> removeTopicAndDependentReferenceTopics(topic, referenceTopicsToRemove::add));
    toRemove.addAll(referenceTopicsToRemove);

    removeTopicsFromTree(toRemove);
    updateSessionPathsForRemovedTopics(toRemove);
    notifyMultiplexersOfRemovals(toRemove);

    return toRemove;
  }

  /**
   * Remove a topic from the topic tree.
   * @param topic the topic to be removed
   * @param op the topic operation
   * @return completed with whether the topic was removed.
   */
  @Override
  public final CompletionStage<Boolean> removeTopicAsync(
      final Topic topic,
      final OperationType op) {

    // The lock is released when this returns, but the tree change runs later in the logger's
    // action, which takes the lock again itself.
    try {
      theTopicsLock.lock();
      return removeTopicAsync(topic, op, true, true);
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  private CompletionStage<Boolean> removeTopicAsync(
      Topic topic,
      OperationType op,
      boolean updateSessionPaths,
      boolean requestReevaluation) {

    // Prevent concurrent removal
    if (canRemove(op, topic) && topic.markRemoved()) {
      // When logging the removal may fail, multiplexers are told to prepare first, before the
      // removal is broadcast.
      if (recoveryLogger.removalCanFail(topic)) {
        // send prepare removal to multiplexers before broadcasting change
        multiplexerManager.broadcast(state -> state.prepareRemoval(topic));
      }
      // Work inside the action: dependent references are found and the tree changed under the
      // lock, reevaluation is requested, and multiplexers are notified last, after the lock is
      // released.
      return recoveryLogger.removeTopicAsync(op, topic, () -> {
        List<Topic> toRemove = new ArrayList<>();
        toRemove.add(topic);
        theTopicsLock.lock();
        try {
          removeTopicAndDependentReferenceTopics(topic, toRemove::add);
          removeTopicsFromTree(toRemove);
          if (updateSessionPaths) {
            updateSessionPathsForRemovedTopics(toRemove);
          }
        }
        finally {
          theTopicsLock.unlock();
        }
        if (requestReevaluation) {
          topicViewEvaluation.requestReevaluationForRemovedTopics(toRemove, null, null);
        }
        notifyMultiplexersOfRemovals(toRemove);
      })
          .thenApply(x -> Boolean.TRUE);
    }

    return CompletableFuture.completedFuture(Boolean.FALSE);
  }

  @Override
  public final int removeNonReplicatedNonReferenceTopics(
      Collection<? extends Topic> topics,
      OperationType op) {

    Collection<Topic> removed;
    theTopicsLock.lock();
    try {
      // The count returned excludes dependent reference topics swept up with the targets. Example:
      // two removed topics with three derived references gives a removed list of five and returns
      // 2.
      removed = internalRemoveTopics(topics, TopicManagerImpl::isNonReplicatedNonReference, op);
    }
    finally {
      theTopicsLock.unlock();
    }
    // Reevaluation is requested after the lock is released.
    topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
    return (int) removed.stream().filter(topic -> !(topic instanceof ReferenceTopic)).count();
  }

  @Override
  public final int removeNonReplicatedNonReferenceTopics(InternalTopicSelector selector, OperationType op) {
    List<Topic> selected = new ArrayList<>();
    // Selection runs without the lock; the list is handed to the collection overload, which
    // applies the filter again under the lock.
    selector.selectFromUnordered(topicTree, Topic.class, t -> {
      if (isNonReplicatedNonReference(t)) {
        selected.add(t);
      }
    });
    return removeNonReplicatedNonReferenceTopics(selected, op);
  }

  private static boolean isNonReplicatedNonReference(BasicTopic t) {
    // Replicated and reference topics are kept; all others qualify.
    return !t.isReplicated() && !t.getTopicState().isReference();
  }

  @Override
  public final CompletionStage<Integer> removeTopicsAsync(
      final Collection<? extends Topic> topics,
      final OperationType op) {

    // Returns without taking the lock when there is nothing to do.
    if (topics.isEmpty()) {
      return ZERO_COMPLETED_FUTURE;
    }

    // Use a global write block to prevent concurrent topic addition and removal
    theTopicsLock.lock();
    try {
      // Mark eligible topics as removed
      List<Topic> toRemove = topics.stream()
          .filter(t -> canRemove(op, t))
          .filter(Topic::markRemoved)
          .collect(Collectors.toUnmodifiableList());
      if (toRemove.isEmpty()) {
        return ZERO_COMPLETED_FUTURE;
      }
      if (toRemove.stream().anyMatch(recoveryLogger::removalCanFail)) {
        // Send prepare removal to multiplexers before broadcasting change
        multiplexerManager.broadcast(state -> toRemove.forEach(t -> state.prepareRemoval(t)));
      }
      // Include the reference topics dependent on the topics.
      return recoveryLogger.removeTopicsAsync(op, toRemove, () -> {
        // A mutable copy is needed because removeTopicsFromTree sorts its argument in place and
        // dependent references are appended to it.
        ArrayList<Topic> toRemoveAndReferenceTopics = new ArrayList<>(toRemove);
        theTopicsLock.lock();
        try {
          toRemove.forEach(topic -> removeTopicAndDependentReferenceTopics(
              topic,
              toRemoveAndReferenceTopics::add));
          removeTopicsFromTree(toRemoveAndReferenceTopics);
          updateSessionPathsForRemovedTopics(toRemoveAndReferenceTopics);
        }
        finally {
          theTopicsLock.unlock();
        }
        notifyMultiplexersOfRemovals(toRemoveAndReferenceTopics);
        topicViewEvaluation.requestReevaluationForRemovedTopics(toRemoveAndReferenceTopics, null, null);
      })
          .thenApply(x -> toRemove.size());
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  private boolean canRemove(OperationType op, final Topic topic) {
    // Topic cannot be removed if the current users path authorisation does not permit this.
    // If a topic is pending removal due to a delay it cannot be removed
    return topic.getTopicState().canBeRemovedBy(op)
        && callerHasPathAccess(topic, MODIFY_TOPIC_PERMISSIONS)
        && (op == OperationType.TOPIC_VIEW_IMMEDIATE || !delayRemoval(topic));
  }

  private boolean delayRemoval(Topic topic) {
    // Only derived reference topics of a view with a positive delay are delayed; their id is
    // queued and true tells the caller to leave them for now. If queuing fails, an unpublished one
    // is taken out of the tree at once and still reported as delayed, while a published one falls
    // through to immediate removal.
    if (topic instanceof DerivedReferenceTopic) {
      TopicViewModel topicView = ((DerivedReferenceTopic) topic).getTopicView();
      long delay = topicView.getDelayBy();
      if (delay > 0) {
        try {
          DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
          queue.remove(topic.getTopicId());
          return true;
        }
        catch (DelayQueueException e) {
          LOG.error("FAILED_TO_REMOVE_DELAYED_REFERENCE_TOPIC", topicView, topic, e);
          if (topic.getTopicState().isUnpublishedReference()) {
            // the topic needs to be removed immediately
            removeReferenceTopicFromTree((ReferenceTopic) topic);
            return true;
          }
        }
      }
    }
    return false;
  }

  private void notifyMultiplexersOfRemovals(List<Topic> removed) {
    // Each topic's parent paths are computed before the broadcast, and one broadcast applies every
    // removal to each multiplexer state in list order.
    List<Consumer<ServerMultiplexerState>> notifications = removed.stream()
        .map(
            topic -> {
              List<String> parentPaths = pathsToClosestTopicParent(topic);
              return (Consumer<ServerMultiplexerState>) (state -> state
                  .removeTopic(topic, parentPaths));
            })
        .toList();
    multiplexerManager.broadcast(s -> notifications.forEach(c -> c.accept(s)));
  }

  private void removeFromTopicRemovalManager(BasicTopic topic) {
    // Only topics with a REMOVAL property were registered with the removal manager, so only they
    // are removed from it.
    if (topic.getTopicSpecification().getProperties().containsKey("REMOVAL")) {
      topicRemovalManager.topicRemoved(topic.getTopicId());
    }
  }

  private void removeTopicAndDependentReferenceTopics(
      Topic topic,
      Consumer<? super ReferenceTopic> onReferenceTopic) {

    // Remove the topic from the Id index.
    topicTree.removeTopicFromIdIndex(topic);

    topic.onRemoved();

    removeFromTopicRemovalManager(topic);

    ReferenceSource source = (ReferenceSource) topic;
    topicViewEvaluation.evaluateSourceTopicRemoval(source, rt -> {
      if (!delayRemoval(rt) && rt.markRemoved()) {
        onReferenceTopic.accept(rt);
        // Remove the reference topic from the ID index.
        topicTree.removeTopicFromIdIndex(rt);

        rt.onRemoved();
      }
    });

    Set<Pair<ReferenceSource, String>> toReevaluate = topicViewEvaluation.topicRemoved(source);
    toReevaluate.forEach(p -> {
      ReferenceSource topicForEval = p.getFirst();
      requestReevaluationOfTopicAgainstTopicView(
          topicForEval,
          p.getSecond(),
          topicForEval.getRetainedBinaryValue());
    });
  }

  private void removeTopicsFromTree(List<? extends Topic> toRemove) {
    // Mark removal roots to avoid removing topics multiple times when removing
    // parent and descendants in the same tree.
    Collections.sort(toRemove, Comparator.comparing(PathBinding::getPath));
    TopicNode lastRemovedBranch = null;
    for (Topic topic: toRemove) {
      if (lastRemovedBranch != null
          && ServerTopicPathUtilities.isParentOf(lastRemovedBranch.getPath(), topic.getPath())) {
        continue;
      }
      lastRemovedBranch = removeTopicFromTree(topic);
    }
  }

  private TopicNode removeTopicFromTree(Topic topic) {
    assertThreadHasTopicsLock();
    // A potential session path keeps its id in a placeholder node. A topic with a topic or
    // placeholder below becomes a plain node, keeping the path. Otherwise its branch is detached,
    // together with plain ancestors that would be left empty, and the branch root is returned.
    if (topic.isPotentialSessionPath()) {
      replaceNode(topic, new IdentifiedTopicNodeImpl(topic.getPath(), theTopicContext, topic.getTopicId()));
      return null;
    }
    else if (topic.hasDescendant(n -> !isPlainNode(n), n -> false)) {
      replaceNode(topic, new TopicNodeImpl(topic.getPath(), theTopicContext));
      return null;
    }
    return removeBranch(topic, TopicManagerImpl::isPlainNode);
  }

  @GuardedBy("theTopicsLock")
  private void removeReferenceTopicFromTree(ReferenceTopic topic) {
    // Remove the reference topic from the Id index.
    topicTree.removeTopicFromIdIndex(topic);
    topic.markRemoved();
    removeTopicFromTree(topic);
  }

  private void replaceNode(TopicNode oldNode, TopicNode newNode) {
    assertThreadHasTopicsLock();
    // The new node takes the old node's place under the same parent and is indexed by path; id
    // indexing is left to replace.
    oldNode.getParent().replaceChild(oldNode, newNode);
    topicTree.addTopicNodeToIndex(newNode);
  }

  private void replace(
      TopicNode oldNode,
      Topic topic) {

    // Id index is updated after the node swap so a lookup by id never finds a topic that is not
    // yet in the tree.
    replaceNode(oldNode, topic);
    topicTree.addTopicToIdIndex(topic);
  }

  private static TopicNode findRemovalRoot(TopicNode baseNode, Predicate<TopicNode> canRemove) {
    // Climbs from baseNode through plain ancestors, stopping at the first parent that is not plain
    // or that holds a descendant canRemove rejects; baseNode itself is excluded from that search
    // by the second predicate. The highest node reached is the root of the branch to detach.
    TopicNode node = baseNode;
    TopicTreeNode parent;
    while (isPlainNode((parent = node.getParent()))
        && !parent.hasDescendant(canRemove.negate(), n -> n == baseNode)) {
      node = (TopicNode)parent;
    }
    return node;
  }

  private TopicNode removeBranch(
      TopicNode node,
      Predicate<TopicNode> canRemove) {

    // The branch root is detached only when removeTopicNodeFromIndex reports it was indexed; its
    // descendants are then deindexed, and the root is returned so callers can skip paths below it.
    final TopicNode branchRoot = findRemovalRoot(node, canRemove);
    if (topicTree.removeTopicNodeFromIndex(branchRoot)) {
      branchRoot.getParent().detachChild(branchRoot);
    }
    branchRoot.forEachDescendant(topicTree::removeTopicNodeFromIndex);
    return branchRoot;
  }

  private static boolean isPlainNode(TopicTreeNode node) {
    // Since TopicImpl is an IdentifiedTopicNodeImpl, topics built from it count as non-plain as
    // well as placeholders; only TopicNodeImpl-style nodes count as plain.
    return node instanceof TopicNode && !(node instanceof IdentifiedTopicNodeImpl);
  }

  private void requireUpdatePermission(Topic topic) throws AccessDeniedException {
    // Owners pass without the UPDATE_TOPIC permission, via callerHasPathAccess.
    if (!callerHasPathAccess(topic, UPDATE_TOPIC_PERMISSIONS)) {
      throw new AccessDeniedException(topic.getPath());
    }
  }

  private boolean callerHasPathAccess(
      final Topic topic,
      final ImmutableEnumSet<PathPermission> requiredPermissions) {

    // Checks ownership before path permissions for the principal bound to the current thread.
    AuthenticatedPrincipal authenticatedPrincipal = currentPrincipal();
    return topic.isPrincipalAuthorised(authenticatedPrincipal)
        || theAuthorisation.hasPathAccess(authenticatedPrincipal, requiredPermissions, topic.getPath());
  }

  static Replicate calculateReplicate(Topic topic) {
    // Maps a replicated topic's state to its multiplexer role. Example: APPLICATION or CLUSTER
    // gives ORIGIN, FILE_BLOCKED gives RECOVERING, REPLICA gives REPLICA; any other state is an
    // assertion failure.
    if (!topic.isReplicated()) {
      return Replicate.UNREPLICATED;
    }
    else {
      TopicState initialState = topic.getTopicState();
      switch (initialState) {
      case CLUSTER:
      case APPLICATION:
        return Replicate.ORIGIN;
      case FILE_BLOCKED:
        return Replicate.RECOVERING;
      case REPLICA:
        return Replicate.REPLICA;
      default:
        throw new AssertionError("Invalid initial state for replicated topic: " + initialState);
      }
    }
  }

  private static <T> T waitForLogging(CompletionStage<T> future)
      throws NotPartitionOwnerException {
    // Blocks the caller, usually while holding theTopicsLock. A repartition cause becomes
    // NotPartitionOwnerException, any other failure an AssertionError, and an interrupt a
    // DiffusionInterruptedException.
    try {
      return future.toCompletableFuture().get();
    }
    catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (ExceptionUtils.causeIs(cause, ClusterRepartitionException.class)) {
        throw new NotPartitionOwnerException(cause.getMessage(), cause);
      }
      throw new AssertionError("Unexpected exception", cause);
    }
    catch (InterruptedException e) {
      throw new DiffusionInterruptedException(e);
    }
  }

  @Override
  public void onFileRecoveryComplete() {
    // Replicated topics are skipped. casState changes only topics still FILE_BLOCKED, so ones
    // already promoted are left alone.
    topicTree.streamOf(UniversalTopic.class)
        .filter(t -> !t.isReplicated())
        .forEach(t -> t.casState(FILE_BLOCKED, FILE));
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
      // The new view's evaluation state changes under the global lock, alongside tree changes.
      topicViewEvaluation.topicViewAdded(topicView);
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  @Override
  public final void onViewRemoved(final TopicViewModel topicView, final Set<String> subsequentViews) {
    final List<ReferenceTopic> topics = new ArrayList<>();
    final Collection<Topic> removed;
    theTopicsLock.lock();
    try {
      // References produced by the removed view are gathered and removed under the lock;
      // reevaluation for their paths, limited by subsequentViews, runs after release.
      topicViewEvaluation.topicViewRemoved(topicView, topics::add);
      removed = removeReferenceTopics(topics);
    }
    finally {
      theTopicsLock.unlock();
    }
    topicViewEvaluation.requestReevaluationForRemovedTopics(
        removed,
        null,
        subsequentViews);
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
      // When nothing was removed, the new view is evaluated for adds straight away. Otherwise
      // reevaluation of the removed paths, named for the old view, runs after the lock is
      // released.
      topicViewEvaluation.topicViewReplaced(oldView, newView, topics::add);
      removed = removeReferenceTopics(topics);
      if (removed.isEmpty()) {
        // only required if the removeReferenceTopics step has no effect since
        // otherwise reevaluation is requested for the removed topics
        topicViewEvaluation.reevaluateViewForAdds(newView.getName());
      }
    }
    finally {
      theTopicsLock.unlock();
    }
    topicViewEvaluation.requestReevaluationForRemovedTopics(
        removed,
        oldView.getName(),
        subsequentViews);
  }

  @Override
  public final boolean tryReevaluateTopicViewForAdds(String viewName) {
    // Returns false without waiting if the lock is busy, so the caller can retry later.
    if (!theTopicsLock.tryLock()) {
      return false;
    }
    try {
      topicViewEvaluation.reevaluateViewForAdds(viewName);
    }
    finally {
      theTopicsLock.unlock();
    }
    return true;
  }

  @Override
  public final void addReferenceTopic(
      String path,
      ReferenceSource matchedTopic,
      TopicSpecification specification,
      TopicViewModel topicView,
      IBytes value) {

    // This needs to operate within a write lock as there is a risk of conflict
    // between a monitor being added to a removed topic and a concurrent session level remove
    assertThreadHasTopicsLock();

    if (!viewCanAdd(topicView, path)) {
      return;
    }

    TopicNode existingNode = topicTree.findDescendant(path);
    if (existingNode instanceof ReferenceTopic) {
      final ReferenceTopic existingReference = (ReferenceTopic) existingNode;
      if (!viewCanReplace(topicView, existingReference)) {
        LOG.debug("A reference topic was present at {} and the new reference was created by a topic view with lower precedence", path);
        return;
      }
      removeExistingReferenceTopic(existingReference);
      existingNode = topicTree.findDescendant(path);
    }
    else if (existingNode instanceof Topic) {
      // Allow alert topics to be replaced by reference topics
      Topic topic = (Topic) existingNode;
      TopicSpecification existingSpecification = topic.getTopicSpecification();
      if (existingSpecification.getProperties().containsKey("_ALERT")) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("METRIC_ALERT_TOPIC_REPLACED", path, topicView.getName());
        }
        // Removed without session-path update or reevaluation, then looked up again to find what
        // the removal left at the path.
        removeTopicAsync(topic, OperationType.APPLICATION, false, false);
        existingNode = topicTree.findDescendant(path);
      }
      else {
        LOG.debug("An existing topic was present at the path {}", path);
        return;
      }
    }

    try {
      // Holding the matched source's monitor keeps it from being removed while the reference is
      // built and attached; a source already removed adds nothing.
      synchronized (matchedTopic.lock()) {
        if (matchedTopic.isRemoved()) {
          return;
        }
        addReferenceTopic(
            path,
            createReferenceTopic(
                existingNode,
                path,
                matchedTopic,
                topicView.getDelayBy() == 0L ? REFERENCE : UNPUBLISHED_REFERENCE,
                specification,
                topicView,
                value),
            existingNode,
            topicView);
      }
    }
    catch (TopicAddSpecificationException | TopicAddInvalidPathException e) {
      // Path and specification errors are logged rather than thrown, so one bad mapping does not
      // stop evaluation of the rest of the view.
      LOG.warn("FAILED_TO_ADD_REFERENCE_TOPIC", topicView, path, e);
    }
  }

  private void addReferenceTopic(String path, ReferenceTopic topic, TopicNode existingNode, TopicViewModel topicView)
      throws TopicAddInvalidPathException {

    // Under the new topic's monitor: metrics and tree placement first. A delayed topic's id then
    // goes on the delay queue instead of being announced; if that fails, the topic is taken back
    // out of the tree. Immediate topics are announced and monitored.
    long delay = topicView.getDelayBy();
    synchronized (topic.lock()) {
      topic.initialiseTopicMetrics(topicMetricsSource.metricsFor(topic));
      if (existingNode != null) {
        replace(existingNode, topic);
      }
      else {
        addTopicToTree(findParent(path), topic);
      }
      if (delay > 0L) {
        try {
          final DelayQueueConsumer queue = delayStore.delayQueueFor(delay);
          queue.add(topic.getTopicId());
        }
        catch (DelayQueueException e) {
          LOG.error("FAILED_TO_ADD_DELAYED_REFERENCE_TOPIC", topicView, topic, e);
          removeReferenceTopicFromTree(topic);
          return;
        }
      }
      else {
        notifyAddOrAttach(topic);
        topicViewEvaluation.monitorLocalTopic(topic);
      }

      topicViewEvaluation.referenceTopicAdded(topic);
    }
    // Only immediately published references mark session paths here; delayed ones do it in
    // delayedPublish.
    if (delay == 0) {
      markPotentialSessionPathsAndEvaluateSelections(topic);
    }
  }

  private void removeExistingReferenceTopic(ReferenceTopic existingReference) {
    // Replacing a reference skips session-path updates and reevaluation, because the caller is
    // about to put a new topic at the path.
    removeReferenceTopic(existingReference, false, false);
  }

  private void removeReferenceTopic(ReferenceTopic referenceTopic, boolean updateSessionPaths, boolean requestReevaluation) {
    assertThreadHasTopicsLock();
    // An unpublished reference was never announced, so it leaves the tree directly. A published
    // one goes through removeTopicAsync with TOPIC_VIEW_IMMEDIATE, which bypasses delay. Either
    // way, topics whose view evaluation depended on it are queued for reevaluation.
    if (referenceTopic.getTopicState().isUnpublishedReference()) {
      // Unlike fan-out and other topic types there is no issue with removing
      // reference topics directly from the tree since it should be a very
      // short operation with no subsequent logging
      removeReferenceTopicFromTree(referenceTopic);
    }
    else {
      removeTopicAsync(referenceTopic, OperationType.TOPIC_VIEW_IMMEDIATE, updateSessionPaths, requestReevaluation);
    }

    final Set<Pair<ReferenceSource, String>> toReevaluate = topicViewEvaluation.topicRemoved(referenceTopic);
    toReevaluate.forEach(p -> {
      final ReferenceSource topic = p.getFirst();
      requestReevaluationOfTopicAgainstTopicView(topic, p.getSecond(), topic.getRetainedBinaryValue());
    });
  }

  @Override
  public final void updateReferenceTopic(
      String path,
      ReferenceSource matchedSource,
      TopicViewModel topicView,
      TopicViewEvaluationContextUpdate currentEvaluationContext,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {

    // Updates apply only when a live reference at the path was made by this source and view and
    // the evaluation context permits it; anything else returns silently, with a debug log only
    // when nothing exists at the path.
    Topic topic = topicTree.findTopic(path);
    if (topic instanceof ReferenceTopic) {
      ReferenceTopic referenceTopic = (ReferenceTopic) topic;

      synchronized (referenceTopic.lock()) {
        if (!referenceTopic.isRemoved()) {
          if (referenceTopic.wasCreatedBy(matchedSource, topicView)
              && referenceTopic.canBeUpdatedBy(currentEvaluationContext)) {
            updateReferenceTopic(referenceTopic, topicView, currentEvaluationContext, oldValue, newValue, delta);
          }
          return;
        }
      }
    }
    else if (topic == null) {
      LOG.debug("Update of topic {} did not occur as topic does not yet exist", path);
    }
  }

  private void updateReferenceTopic(
      ReferenceTopic topic,
      TopicViewModel topicView,
      TopicViewEvaluationContextUpdate currentEvaluationContext,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {

    long delay = topicView.getDelayBy();
    // With a delay, a full value or a delta is queued for later instead of being published. Queue
    // failure schedules the topic's removal rather than leaving it stale.
    if (delay > 0) {
      // the message is eligible for delay queue put it there to handle all updates with the same delay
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
      catch (DelayQueueException e) {
        LOG.error("FAILED_TO_UPDATE_DELAYED_REFERENCE_TOPIC", topicView, topic, e);
        scheduleRemoval(topic);
      }
    }
    else if (delta == null) {
      // Without a delta the full new value is published; otherwise the delta is applied, with the
      // new value also supplied.
      topic.newValue(currentEvaluationContext, oldValue, newValue);
    }
    else {
      topic.newDelta(currentEvaluationContext, oldValue, delta, newValue);
    }
  }

  private void scheduleRemoval(ReferenceTopic topic) {
    // Removal runs on the background pool under theTopicsLock, with session-path updates and
    // reevaluation enabled.
    backgroundThreadPool.execute(() -> {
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
  public final void requestReevaluationOfTopicAgainstTopicView(ReferenceSource source, String topicViewName, IBytes oldValue) {
    // Only records the request; evaluation happens later through topicViewEvaluation.
    topicViewEvaluation.requestReevaluationOfTopicAgainstView(source, topicViewName, oldValue);
  }

  @Override
  public final boolean tryReevaluateTopicAgainstTopicView(
      final ReferenceSource topic,
      final String viewName,
      final IBytes oldValue) {

    // False means the lock was busy and the caller should retry. True covers both completed work
    // and a source already removed.
    if (!theTopicsLock.tryLock()) {
      return false;
    }
    final List<ReferenceTopic> toRemove = new ArrayList<>();
    try {
      synchronized (topic.lock()) {
        if (topic.isRemoved()) {
          return true;
        }

        // The callback collects references at paths this view no longer maps from this source.
        // With none, the adds are evaluated at once; if removal takes effect, reevaluation of
        // those paths is requested instead of evaluating adds here.
        final EvaluateAdds addFunction =
            topic.reevaluateTopicViewForUpdate(viewName, oldValue, (path, context, source) -> {
              final Topic topicAtPath = topicTree.findTopic(path);
              if (topicAtPath instanceof ReferenceTopic) {
                final ReferenceTopic referenceTopic = (ReferenceTopic) topicAtPath;
                if (referenceTopic.wasCreatedBy(source, context.getView())) {
                  toRemove.add(referenceTopic);
                }
              }
            });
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
    }
    finally {
      theTopicsLock.unlock();
    }
    return true;
  }

  Collection<Topic> removeReferenceTopics(Collection<ReferenceTopic> toRemove) {
    // Runs with no authenticated principal bound to the thread, restored on close, so the
    // permission checks in canRemove do not use the calling session's principal.
    try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
      return internalRemoveTopics(toRemove, topic -> true, OperationType.TOPIC_VIEW);
    }
  }

  @Override
  public void newRemoteTopic(
      final RemoteTopic topic,
      final TopicRemovalDetails removalDetails) {

    theTopicsLock.lock();
    try {
      // Monitoring and removal registration happen under the lock, so they are ordered with view
      // changes.
      topicViewEvaluation.monitorRemoteTopic(topic, topic.getServerName());
      removalDetails.addToRemovalManager(topicRemovalManager, topic);
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  @Override
  public boolean monitorRemoteTopicForView(
      final RemoteTopic topic,
      final TopicViewModel view,
      final BooleanSupplier isStillCurrent) {

    theTopicsLock.lock();
    try {
      // Checked under the lock so a view change cannot slip in between the currency check and
      // attaching the view.
      if (!isStillCurrent.getAsBoolean()) {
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
  public void removeRemoteTopic(RemoteTopic topic) {
    Set<Pair<ReferenceSource, String>> toReevaluate;
    Collection<Topic> removed;
    theTopicsLock.lock();
    // Derived references are collected and removed, the removal policy dropped, and dependent
    // views noted, all under the lock; reevaluation, with no old value, runs after release.
    try {
      List<ReferenceTopic> referenceTopics = new ArrayList<>();
      topicViewEvaluation.evaluateSourceTopicRemoval(topic, referenceTopics::add);
      removeFromTopicRemovalManager(topic);
      toReevaluate = topicViewEvaluation.topicRemoved(topic);
      removed = removeReferenceTopics(referenceTopics);
    }
    finally {
      theTopicsLock.unlock();
    }
    toReevaluate.forEach(p -> topicViewEvaluation.requestReevaluationOfTopicAgainstView(p.getFirst(), p.getSecond(),
        null));
    topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
  }

  @Override
  public void removeRemoteTopics(final List<RemoteTopic> topics) {
    Collection<Topic> removed;
    final List<Pair<ReferenceSource, String>> toReevaluate = new ArrayList<>();
    theTopicsLock.lock();
    try {
      final List<ReferenceTopic> referenceTopics = new ArrayList<>(topics.size());
      // Same steps as removeRemoteTopic for every topic, with all derived references removed in
      // one pass.
      topics.forEach(topic -> {
        topicViewEvaluation.evaluateSourceTopicRemoval(topic, referenceTopics::add);
        removeFromTopicRemovalManager(topic);
        toReevaluate.addAll(topicViewEvaluation.topicRemoved(topic));
      });
      removed = removeReferenceTopics(referenceTopics);
    }
    finally {
      theTopicsLock.unlock();
    }
    toReevaluate.forEach(p -> topicViewEvaluation.requestReevaluationOfTopicAgainstView(p.getFirst(), p.getSecond(),
        null));
    topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
  }

  private static Predicate<AuthenticatedPrincipal> isTopicOwner(Topic topic) {
    // Used as the exemption predicate in AccessControl.check: a principal authorised on the topic
    // counts as its owner.
    return topic::isPrincipalAuthorised;
  }

  @Override
  public void delayedPublish(final DerivedReferenceTopic topic) {
    // Lock order is theTopicsLock, then the source's monitor, then the reference's, as in
    // addReferenceTopic. A topic removed while delayed is skipped; otherwise it moves from
    // UNPUBLISHED_REFERENCE to REFERENCE before being announced and monitored.
    theTopicsLock.lock();
    try {
      synchronized (topic.getValueTopic().lock()) {
        synchronized (topic.lock()) {
          if (topic.isRemoved()) {
            return;
          }
          topic.assertAndSetState(UNPUBLISHED_REFERENCE, REFERENCE);
          notifyAddOrAttach(topic);
          topicViewEvaluation.monitorLocalTopic(topic);
        }
      }
      markPotentialSessionPathsAndEvaluateSelections(topic);
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  @Override
  public void delayedRemove(final List<DerivedReferenceTopic> topics) {
    Collection<Topic> removed;
    theTopicsLock.lock();
    try {
      // Every topic must already be published; TOPIC_VIEW_IMMEDIATE stops canRemove from sending
      // them back to the delay queue.
      topics.forEach(TopicManagerImpl::assertIsPublishedReference);
      removed = internalRemoveTopics(topics, t -> true, OperationType.TOPIC_VIEW_IMMEDIATE);
    }
    finally {
      theTopicsLock.unlock();
    }
    topicViewEvaluation.requestReevaluationForRemovedTopics(removed, null, null);
  }

  private static void assertIsPublishedReference(DerivedReferenceTopic topic) {
    // Delayed updates and removals act only on published references; anything else throws
    // IllegalStateException.
    TopicState state = topic.getTopicState();
    if (state != REFERENCE) {
      throw new IllegalStateException("Unexpected state for " + topic + ": " + state);
    }
  }

  @Override
  public void delayedUpdate(final DerivedReferenceTopic topic, final IBytes value) {
    // Takes the source's monitor, then the topic's, the same order as delayedPublish; a removed
    // topic ignores the value.
    assertIsPublishedReference(topic);
    synchronized (topic.getValueTopic().lock()) {
      synchronized (topic.lock()) {
        if (!topic.isRemoved()) {
          topic.newValue(null, value);
        }
      }
    }
  }

  @Override
  public void delayedApplyDelta(final DerivedReferenceTopic topic, final IBytes delta) {
    assertIsPublishedReference(topic);
    try {
      synchronized (topic.getValueTopic().lock()) {
        synchronized (topic.lock()) {
          if (!topic.isRemoved()) {
            // A delta that the topic rejects as invalid data is logged with the view and
            // specification, and the topic is scheduled for removal.
            topic.newDelta(delta);
          }
        }
      }
    }
    catch (final InvalidDataException e) {
      if (LOG.isErrorEnabled()) {
        final Throwable t = e.getCause();
        LOG.error("FAILED_TO_APPLY_DELAYED_REFERENCE_TOPIC_DELTA",
            topic.getTopicView(),
            topic,
            topic.getTopicSpecification(),
            t);
      }
      scheduleRemoval(topic);
    }
  }

  /**
   * Sets whether lock assertions should be performed.
   */
  public void setLockAssertionsEnabled(final boolean b) {
    lockAssertionsEnabled = b;
  }

  @SuppressWarnings("checkstyle:LineLength")
  @GuardedBy("theTopicsLock")
  private void assertThreadHasTopicsLock() {
    // Only evaluated when Java assertions are enabled; disabling lockAssertionsEnabled makes it
    // pass for callers that do not hold the lock.
    assert theTopicsLock.isHeldByCurrentThread() || !lockAssertionsEnabled;
  }

  @Override
  public final ReferenceSource getTopic(final String serverName, final String path) {
    // A null server name means the local tree; otherwise the topic is looked up among remote
    // topics known to view evaluation.
    return serverName == null
        ? (ReferenceSource) topicTree.findTopic(path)
        : topicViewEvaluation.getRemoteTopic(serverName, path);
  }

  @Override
  public final ReferenceSource getTopic(final String serverName, final int topicId) {
    return serverName == null
        ? (ReferenceSource) topicTree.getTopicById(topicId)
        : topicViewEvaluation.getRemoteTopic(serverName, topicId);
  }

  @Override
  public final boolean principalCanRead(final String path, final AuthenticatedPrincipal principal) {
    // Checks only the read permission for the given principal, with no owner shortcut.
    return theAuthorisation.hasPathAccess(principal, READ_TOPIC_PERMISSIONS, path);
  }

  @Override
  public void updatePotentialSessionPaths(final String sourceBranch, final List<? extends BranchMapping> branchMappings) {
    // Under the lock: walk the source branch and decide for each node whether it stays a session
    // path, then drop unmarked placeholders, then mark paths mirrored from each target branch, and
    // finally send one selection broadcast.
    final List<IdentifiedTopicNodeImpl> toRevaluate = new ArrayList<>();
    final List<String> toUnmark = new ArrayList<>();

    theTopicsLock.lock();
    try {
      forEachTopicNodeInBranch(sourceBranch, sp -> {
        String path = sp.getPath();

        if (sp instanceof TopicImpl) {
          final TopicImpl topic = (TopicImpl) sp;
          // With no mappings and the path outside every source branch, a flagged topic is
          // unflagged, and an unflagged one is still reevaluated; otherwise the topic is flagged
          // and reevaluated.
          if (branchMappings.isEmpty() && !branchMappingQuery.belongsToSourceBranch(path)) {
            if (sp.isPotentialSessionPath()) {
              toUnmark.add(path);
            }
            else {
              toRevaluate.add(topic);
            }
          }
          else {
            topic.setIsPotentialSessionPath(true);
            toRevaluate.add(topic);
          }
        }
        else if (sp.isPotentialSessionPath()) { // session path is not a topic
          if (branchMappingQuery.isPotentialSessionPathWithTargetTopic(path)) {
            toRevaluate.add((IdentifiedTopicNodeImpl) sp);
          }
          else {
            toUnmark.add(path);
          }
        }
      });
      unmarkPotentialSessionPaths(toUnmark.stream(), toRevaluate::add);
      branchMappings.forEach(bm -> {
        final String targetBranch = bm.getTopicTreeBranch();
        forEachTopicNodeInBranch(targetBranch, targetNode -> {
          // Topics below descendants must be marked as session paths.
          if (targetNode instanceof Topic) {
            // The target suffix keeps its leading separator. Example: source s, target t and topic
            // t/x mark s/x.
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

  private void forEachTopicNodeInBranch(String path, Consumer<TopicNode> action) {
    // The branch root itself is visited before its descendants; a missing root visits nothing.
    final TopicNode branchRoot = topicTree.findDescendant(path);
    if (branchRoot != null) {
      action.accept(branchRoot);
      branchRoot.forEachDescendant(action);
    }
  }

  private void markPotentialSessionPathsAndEvaluateSelections(Topic topic) {
    String path = topic.getPath();

    // Session paths mapped from this topic are marked, creating placeholders where needed. The
    // topic itself is flagged when it lies in a source branch, and all affected nodes are
    // evaluated in one broadcast.
    Set<String> sessionPaths = branchMappingQuery.sessionPathsFor(path);
    if (!sessionPaths.isEmpty()) {

      final List<IdentifiedTopicNodeImpl> nodes =
          sessionPaths.stream().map(this::markPotentialSessionPath).collect(Collectors.toList());

      if (branchMappingQuery.belongsToSourceBranch(path)) {
        final TopicImpl topicImpl = (TopicImpl) topic;
        topicImpl.setIsPotentialSessionPath(true);
        nodes.add(topicImpl);
      }

      evaluateSessionPathSelections(nodes);
    }
    else if (branchMappingQuery.belongsToSourceBranch(path)) {
      final TopicImpl topicImpl = (TopicImpl) topic;
      topicImpl.setIsPotentialSessionPath(true);
      evaluateSessionPathSelections(Collections.singletonList(topicImpl));
    }
  }

  private void evaluateSessionPathSelections(final Collection<? extends IdentifiedTopicNodeImpl> nodes) {
    // Does nothing for an empty collection; otherwise one broadcast evaluates every node by id and
    // path in each multiplexer state.
    if (!nodes.isEmpty()) {
      multiplexerManager
          .broadcast(s -> nodes.forEach(n -> s.evaluateSessionPathSelections(n.getTopicId(), n.getPath())));
    }
  }

  private IdentifiedTopicNodeImpl markPotentialSessionPath(String path) {
    return markPotentialSessionPath(path, x -> {});
  }

  private IdentifiedTopicNodeImpl markPotentialSessionPath(
      final String path,
      final Consumer<IdentifiedTopicNodeImpl> onMarked) {

    assertThreadHasTopicsLock();

    // Caller must hold theTopicsLock. A topic is flagged, and reported only if newly flagged. An
    // existing placeholder is returned unreported. Otherwise a placeholder with a fresh id
    // replaces the plain node, or is inserted with its intermediate nodes, and is reported.
    final TopicNode existing = topicTree.findDescendant(path);
    if (existing instanceof TopicImpl) {
      TopicImpl topic = (TopicImpl) existing;
      if (!topic.isPotentialSessionPath()) {
        topic.setIsPotentialSessionPath(true);
        onMarked.accept(topic);
      }
      return topic;
    }
    else if (existing instanceof IdentifiedTopicNodeImpl) {
      return (IdentifiedTopicNodeImpl) existing;
    }
    else {
      IdentifiedTopicNodeImpl node =
          new IdentifiedTopicNodeImpl(path, theTopicContext, topicIdGenerator.nextTopicId());
      if (existing != null) {
        replaceNode(existing, node);
      }
      else {
        try {
          addTopicNodeToTree(findParent(path), node);
        }
        catch (TopicAddInvalidPathException e) {
          // An invalid session path is a caller error, not an add failure, so it surfaces as
          // IllegalArgumentException.
          throw new IllegalArgumentException("Invalid potential session path " + path, e);
        }
      }
      onMarked.accept(node);
      return node;
    }
  }

  private void updateSessionPathsForRemovedTopics(List<Topic> removed) {
    // Session paths mapped from the removed topics are unmarked, but only those that no longer
    // have any target topic.
    unmarkPotentialSessionPaths(removed.stream()
        .map(PathBinding::getPath)
        .map(branchMappingQuery::sessionPathsFor)
        .flatMap(Collection::stream)
        .distinct()
        .filter(sessionPath -> !branchMappingQuery.isPotentialSessionPathWithTargetTopic(sessionPath)), n -> {});
  }

  private void unmarkPotentialSessionPaths(
      Stream<String> paths,
      Consumer<? super IdentifiedTopicNodeImpl> onUmarked) {

    // Topics are only unflagged and stay in the tree; placeholders are sorted by path so parents
    // come before descendants, which both the cursor and the skip below rely on.
    final List<IdentifiedTopicNodeImpl> sorted = paths
        .map(topicTree::findDescendant)
        .filter(n -> {
          if (n instanceof TopicImpl) {
            TopicImpl topic = (TopicImpl) n;
            topic.setIsPotentialSessionPath(false);
            onUmarked.accept(topic);
            return false;
          }
          return n instanceof IdentifiedTopicNodeImpl;
        })
        .map(IdentifiedTopicNodeImpl.class::cast)
        .sorted(Comparator.comparing(PathBinding::getPath))
        .toList();

    if (sorted.isEmpty()) {
      return;
    }

    // The predicate keeps its position in the sorted list between calls so
    // this can only be evaluated in a single thread.
    final Predicate<TopicNode> canRemove = new Predicate<TopicNode>() {
      // Cursor into the sorted list. It only advances, so correct answers need placeholders to be
      // tested in non-decreasing path order: true when a tested placeholder's path is in the list,
      // false for topics, true for plain nodes.
      private int i = 0;

      @Override
      public boolean test(final TopicNode t) {
        if (t instanceof Topic) {
          return false;
        }
        // Always remove plain nodes.
        else if (!(t instanceof IdentifiedTopicNodeImpl)) {
          return true;
        }
        // For identified topic nodes we need to go down the queue of potential session path removals to check the
        // identified node is due to be removed.
        for (; i < sorted.size(); ++i) {
          final IdentifiedTopicNodeImpl peek = sorted.get(i);
          final int c = t.getPath().compareTo(peek.getPath());
          if (c < 0) {
            return false;
          }
          if (c == 0) {
            return true;
          }
        }
        return false;
      }
    };

    // Sequential reduction that carries the last removed branch, skipping placeholders beneath it.
    // The combiner is never called for this sequential stream. The callback runs for every
    // placeholder, skipped or not.
    sorted.stream().reduce((TopicNode) null, (lastRemovedBranch, n) -> {
      final TopicNode result;
      if (lastRemovedBranch != null && ServerTopicPathUtilities.isParentOf(lastRemovedBranch.getPath(), n.getPath())) {
        result = lastRemovedBranch;
      }
      else {
        result = removePotentialSessionPathNode(n, canRemove);
      }
      onUmarked.accept(n);
      return result;
    }, (x, y) -> { throw new UnsupportedOperationException(); });
  }

  private TopicNode removePotentialSessionPathNode(IdentifiedTopicNodeImpl node, Predicate<TopicNode> canRemove) {
    assertThreadHasTopicsLock();
    // If anything below must stay, the placeholder becomes a plain node, which drops its id;
    // otherwise its branch is removed, climbing through removable ancestors.
    if (node.hasDescendant(canRemove.negate(), n -> false)) {
      // Replace next identified node which is now not a session path with a
      // plain node to maintain the tree without the id index
      TopicNode result = new TopicNodeImpl(node.getPath(), theTopicContext);
      replaceNode(node, result);
      return null;
    }
    return removeBranch(node, canRemove);
  }

  @Override
  public final void updateOrAddPreservedReferenceTopic(
      String path,
      ReferenceSource matchedSource,
      TopicViewModel topicView,
      TopicSpecification specification,
      TopicViewEvaluationContextUpdate currentEvaluationContext,
      IBytes value) {

    // Runs without theTopicsLock and only decides between updating in place and queuing. A removed
    // reference at the path needs add permission. A live reference made by the same source and
    // view is updated directly unless an add for the path is still pending. Other references need
    // both permission and precedence.
    final Topic topic = topicTree.findTopic(path);
    if (topic instanceof ReferenceTopic) {
      final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
      synchronized (referenceTopic.lock()) {
        if (referenceTopic.isRemoved()) {
          if (!viewCanAdd(topicView, path)) {
            LOG.debug("Topic view {} does not have permission to create a topic at {} to replace a removed topic", topicView, path);
            return;
          }
        }
        else {
          if (referenceTopic.wasCreatedBy(matchedSource, topicView)) {
            assert referenceTopic instanceof DerivedReferenceTopic;
            // When an add for the path is already queued, the update is queued behind it instead
            // of applied now.
            if (!theTopicViewPreservedAdds.queueUpdateIfPending(
                    path,
                    matchedSource,
                    specification,
                    topicView,
                    currentEvaluationContext,
                    value)
                && referenceTopic.canBeUpdatedBy(currentEvaluationContext)) {

              updateReferenceTopic(
                  referenceTopic,
                  topicView,
                  currentEvaluationContext,
                  null,
                  value,
                  null);
            }
            return;
          }
          else if (!viewCanAdd(topicView, path)
              || !viewCanReplace(topicView, referenceTopic)) {
            LOG.debug("Topic view {} does not have permission to create a topic at {} or the precendence to replace a topic that is already there", topicView, path);
            return;
          }
        }
      }
    }
    else if (topic != null || !viewCanAdd(topicView, path)) {
      LOG.debug("Topic view {} cannot create a topic at {} because there is already a non reference topic there or it does not have adequate permissions", topicView, path);
      return;
    }

    theTopicViewPreservedAdds.queueAddOrUpdate(
        path,
        matchedSource,
        specification,
        topicView,
        currentEvaluationContext,
        value);
  }

  @Override
  public final boolean tryAddOrUpdatePreservedReferenceTopic(
      final String path,
      final ReferenceSource matchedSource,
      final TopicViewModel topicView,
      final TopicSpecification specification,
      final TopicViewEvaluationContextUpdate currentEvaluationContext,
      final IBytes value) {

    // Returns false if the lock is busy. Otherwise it updates a live reference made by this source
    // and view, or falls back to a full add, which may still decline.
    if (!theTopicsLock.tryLock()) {
      return false;
    }
    try {
      final Topic topic = topicTree.findTopic(path);
      if (topic instanceof ReferenceTopic) {
        final ReferenceTopic referenceTopic = (ReferenceTopic) topic;
        synchronized (referenceTopic.lock()) {
          if (referenceTopic.wasCreatedBy(matchedSource, topicView)
              && referenceTopic.canBeUpdatedBy(currentEvaluationContext) && !topic.isRemoved()) {
            updateReferenceTopic(referenceTopic, topicView, currentEvaluationContext, null, value, null);
            return true;
          }
        }
      }
      addReferenceTopic(path, matchedSource, specification, topicView, value);
      return true;
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  private boolean viewCanAdd(TopicViewModel topicView, String path) {
    // Uses the view's own principal, not the current caller's.
    if (!theAuthorisation.hasPathAccess(topicView.getAuthenticatedPrincipal(), MODIFY_TOPIC_PERMISSIONS, path)) {
      LOG.debug("Topic view {} did not have permission to modify the path {}", topicView, path);
      return false;
    }
    return true;
  }

  private boolean viewCanReplace(TopicViewModel topicView, ReferenceTopic topic) {
    TopicViewModel v = topic.getTopicView();
    // Replacement is allowed when a delayed view replaces its own topic, when the existing source
    // has gone, when a different view object has the same name (a redefinition), or when this view
    // precedes the other in evaluation order.
    return v == topicView && topicView.getDelayBy() > 0L
        || topic.getMatchedTopic().isRemoved()
        || (v != topicView && topicView.getName().equals(v.getName()))
        || topicViewEvaluation.precedes(topicView, v);
  }

  @Override
  public final InternalTopicSpecification<?> newInternalTopicSpecification(
      final TopicType topicType,
      final Map<String, String> properties) throws IllegalArgumentException {

    return topicSpecificationFactory.newInternalTopicSpecification(topicType, properties);
  }

  private static <T> CompletionStage<T> withDebugLogging(String description, CompletionStage<T> future) {
    // Wraps the stage only when debug is on, logging the result or the failure; whenComplete
    // yields a stage with the same outcome.
    if (LOG.isDebugEnabled()) {
      return future.whenComplete((r, e) -> {
        if (e == null) {
          LOG.debug("{} -> {}", description, r);
        }
        else {
          LOG.debug("{}", description, e);
        }
      });
    }
    return future;
  }

  /**
   * Builds a topic for a chosen id, path and removal monitor, letting callers decide whether the
   * id comes from a placeholder node or the generator.
   */
  @FunctionalInterface
  private interface PlainTopicFactory {
    UniversalTopic newTopic(int topicId, String path, TopicRemovalMonitor removalMonitor)
        throws TopicAddSpecificationException;
  }

  @Override
  public final CompletionStage<RangeQueryResult> rangeQuery(final Topic topic, final RangeQueryParameters parameters) {
    // Topics that cannot be queried as a time series give a failed stage with an incompatible
    // time-series reason.
    if (topic instanceof TimeSeriesQueryable) {
      return rangeQuery(topic, (TimeSeriesQueryable) topic, parameters);
    }
    return CompletableFutures.failedFuture(ErrorReasonException.incompatibleTimeSeriesTopicException(
        "Range query failed because topic '" + topic + "' is not a time series topic."));
  }

  @Override
  public void logSingleValueToTimeSeriesMappingMessage(final String viewName) {
    // Warns that a view mapped single values into a time series.
    LOG.warn("TOPIC_VIEW_SINGLE_VALUE_TO_TIME_SERIES", viewName);
  }

  public void assertTopicStateIsConsistent() throws IllegalStateException {
    // Under the global lock so the tree does not change during the check. Each multiplexer state
    // checks itself, and one of any failures is rethrown.
    theTopicsLock.lock();
    try {
      final List<IllegalStateException> exceptions =
          multiplexerManager.map(state -> {
            try {
              state.assertTopicStateIsConsistent();
            }
            catch (final IllegalStateException e) {
              return e;
            }
            return null;
          });

      exceptions
          .stream()
          .filter(e -> e != null)
          .findAny()
          .ifPresent(LambdaCheckedExceptionWorkarounds.rethrow(t -> {
            throw t;
          }));
    }
    finally {
      theTopicsLock.unlock();
    }
  }

  protected CompletionStage<RangeQueryResult> rangeQuery(
      Topic topic,
      TimeSeriesQueryable queryable,
      RangeQueryParameters parameters) {

    // The query runs synchronously on the caller's thread and its result is wrapped in a completed
    // stage; subclasses may override this.
    return CompletableFuture.completedFuture(queryable.query(parameters));
  }

}
