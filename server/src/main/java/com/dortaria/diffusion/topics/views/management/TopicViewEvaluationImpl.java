package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.servers.RemoteTopicViewManagement;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides means by which topic views are evaluated against the active topic tree.
 *
 */
@ThreadSafe
public final class TopicViewEvaluationImpl implements TopicViewEvaluation {

    /**
     * Set of {@link PathPermission permissions} for read-topic.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    /**
     * The topic tree.
     */
    private final TopicTree theTopicTree;

    /**
     * The topic view store.
     */
    private final TopicViewStore theTopicViewStore;

    /**
     * The authorisation service.
     */
    private final Authorisation theAuthorisation;

    /**
     * Server thread pools.
     */
    private final ServerThreadPools theServerThreadPools;

    /**
     * The topic view contexts.
     */
    private final TopicViewContexts theContexts;

    /**
     * Manages relationships between reference topics and their sources.
     */
    private final ReferenceSourceMappings theReferenceSourceMappings;

    /**
     * The topic-view topic services.
     */
    private volatile TopicViewTopicServices theTopicViewTopicServices;

    /**
     * The topic-view reevaluator.
     */
    private volatile TopicViewReevaluator theReevaluationService;

    /**
     * The remote-topic management.
     */
    private volatile RemoteTopicViewManagement theRemoteTopicViewManagement;

    /**
     * Constructor.
     *
     * @param topicTree the {@link TopicTree}
     * @param topicViewStore the {@link TopicViewStore}
     * @param authorisation the {@link Authorisation}
     * @param serverThreadPools the {@link ServerThreadPools}
     * @param jsonPatcher a {@link JSONPatcher}
     * @param referenceSourceMappings manages relationships between reference topics and their sources
     */
    public TopicViewEvaluationImpl(
        TopicTree topicTree,
        TopicViewStore topicViewStore,
        Authorisation authorisation,
        ServerThreadPools serverThreadPools,
        JSONPatcher jsonPatcher,
        ReferenceSourceMappings referenceSourceMappings) {
        theTopicTree = topicTree;
        theTopicViewStore = topicViewStore;
        theAuthorisation = authorisation;
        theServerThreadPools = serverThreadPools;
        theContexts = new TopicViewContexts(jsonPatcher);
        theReferenceSourceMappings = referenceSourceMappings;
    }

    /**
     * Sets services.
     *
     * @param topicViewTopicServices set topic-view topic services
     * @param topicViewServices provides topic-view services
     * @param remoteTopicViewManagement manages remote topic views
     */
    public void setServices(
        TopicViewTopicServices topicViewTopicServices,
        TopicViewServices topicViewServices,
        RemoteTopicViewManagement remoteTopicViewManagement) {
        // The fields are volatile, so services set after construction are visible to other
        // threads. Methods that use them must not run before this call.
        theTopicViewTopicServices = topicViewTopicServices;
        // Each call builds a fresh reevaluator; nothing queued in a previous one is carried over.
        theReevaluationService = new TopicViewReevaluator(topicViewServices, theTopicViewStore, theServerThreadPools);
        theRemoteTopicViewManagement = remoteTopicViewManagement;
    }

    @Override
    public void topicViewAdded(TopicViewModel topicView) {
        if (topicView.isRemote()) {
            // Remote views are handled entirely by the remote management.
            theRemoteTopicViewManagement.onRemoteTopicViewAdded(topicView);
        }
        else {
            findMatchedTopics(topicView)
                .forEach(topic -> addViewToTopic(topic, topicView));
        }
    }

    @Override
    public void addViewToTopic(ReferenceSource topic, TopicViewModel view) {
        TopicViewContext context = getContext(topic, view);
        // getContext may return null, and in that case the topic is left unchanged.
        if (context != null) {
            topic.addTopicViews(Collections.singletonList(context));
        }
    }

    @Override
    public TopicViewContext getContext(ReferenceSource topic, TopicViewModel view) {
        return theContexts.getContext(
            view,
            topic,
            theTopicViewTopicServices,
            theReferenceSourceMappings);
    }

    @Override
    public void topicViewRemoved(
        TopicViewModel topicView,
        Consumer<ReferenceTopic> toRemove) {

        if (topicView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewRemoved(
                topicView,
                theReferenceSourceMappings,
                toRemove);
        }
        else {
            String viewName = topicView.getName();
            findMatchedTopics(topicView)
                .forEach(topic -> topic.onTopicViewRemoved(viewName));
            theReferenceSourceMappings.evaluateTopicViewRemoval(viewName, toRemove);
        }
        // Cached contexts for the view are dropped in both the remote and the local case, after
        // the topics have detached it.
        theContexts.viewRemoved(topicView);
    }

    /**
     * <ul>
     * <li>For a remote topic view replaced by a remote topic view, processing is delegated to the
     * remote topic view management.</li>
     * <li>For local topic views, processing is performed as follows:
     * <ul>
     * <li>A map of selected topics keyed by topic path is obtained by selecting against the
     * old topic selector.</li>
     * <li>A map of selected topics keyed by topic path is obtained by selecting against the
     * new topic selector.</li>
     * <li>Previously selected topics not selected by the new selector are evaluated for removal.</li>
     * <li>The contexts of the newly selected topics are updated for the new view.</li>
     * </ul>
     * </li>
     * </ul>
     */
    @Override
    public void topicViewReplaced(
        TopicViewModel oldView,
        TopicViewModel newView,
        Consumer<ReferenceTopic> toRemove) {

        // The old view's name is used throughout, including when updating contexts for the new
        // view.
        final String viewName = oldView.getName();

        if (oldView.isRemote() && newView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewReplaced(
                oldView,
                newView,
                toRemove,
                theReferenceSourceMappings,
                this);
        }
        else if (oldView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewRemoved(
                oldView,
                theReferenceSourceMappings,
                toRemove);
            // Going from remote to local, the remote side is torn down first. Then every readable,
            // ready topic that the new selector matches has its context updated.
            findMatchedTopics(newView)
                .forEach((topic) -> updateTopicContext(topic, viewName, newView, toRemove));
        }
        else if (newView.isRemote()) {
            // Going from local to remote, the view is detached from its local topics and the
            // mappings are evaluated before the remote view is inserted.
            findMatchedTopics(oldView)
                .forEach(topic -> topic.onTopicViewRemoved(viewName));
            theReferenceSourceMappings.evaluateTopicViewRemoval(viewName, toRemove);
            theRemoteTopicViewManagement.onRemoteTopicViewInserted(newView, this);
        }
        else {
            // Both selections are keyed by path so that they can be compared path by path.
            Map<String, ReferenceSource> removals = findMatchedTopicsMap(oldView);
            Map<String, ReferenceSource> updates = findMatchedTopicsMap(newView);

            // Paths selected by both the old and the new selector are taken out of the removals.
            // Those topics get their context updated in place instead of losing the view and
            // regaining it.
            updates.keySet().forEach(removals::remove);
            removals.values()
                .forEach(topic -> {
                    // Removal mappings are evaluated only when the topic reports that it actually
                    // held the view.
                    if (topic.onTopicViewRemoved(viewName)) {
                        theReferenceSourceMappings.evaluateRemovalOfTopicViewFromTopic(
                            topic,
                            viewName,
                            toRemove);
                    }
                });
            updates.values()
                .forEach(topic -> updateTopicContext(topic, viewName, newView, toRemove));
        }
        // Contexts held for the old view are discarded in every branch, and only after the new
        // view's topics have been processed.
        theContexts.viewRemoved(oldView);
    }

    @Override
    public void monitorLocalTopic(ReferenceSource topic) {
        String topicPath = topic.getPath();

        // Views in this topic's creation chain are skipped, so a reference topic is never given a
        // context for a view that produced it.
        Set<String> creatingViews = getCreatingViews(topic);
        List<TopicViewContext> contexts = new ArrayList<>();
        theTopicViewStore.forLocalViewsThatSelect(topicPath, view -> {
            if (!creatingViews.contains(view.getName())) {
                addContextForView(view, topic, topicPath, contexts);
            }
        });

        // All contexts are added in one call, and only then is the topic registered with the
        // reference-source mappings.
        topic.addTopicViews(contexts);

        theReferenceSourceMappings.topicAdded(topic);
    }

    @Override
    public void monitorRemoteTopic(RemoteTopic topic, String serverName) {
        String topicPath = topic.getPath();

        List<TopicViewContext> contexts = new ArrayList<>();
        theTopicViewStore.forRemoteViewsThatSelect(topicPath, serverName, view -> {
            addContextForView(view, topic, topicPath, contexts);
        });

        topic.addTopicViews(contexts);
        theReferenceSourceMappings.topicAdded(topic);
    }

    private void addContextForView(TopicViewModel view, ReferenceSource topic, String path, List<TopicViewContext> contexts) {
        // A context is built only when the view's principal may read the path. A null context is
        // skipped.
        if (viewCanRead(view, topic, path)) {
            TopicViewContext context = getContext(topic, view);
            if (context != null) {
                contexts.add(context);
            }
        }
    }

    @Override
    public void requestReevaluationForRemovedTopics(
        Collection<? extends PathBinding> removedPaths,
        String replacedView,
        Set<String> subsequentViews) {

        // Returns early when no paths were removed, or when an explicit but empty set of
        // subsequent views is given and no view was replaced. A null subsequentViews means every
        // candidate view is considered.
        if (removedPaths.isEmpty() || subsequentViews != null && subsequentViews.isEmpty() && replacedView == null) {
            return;
        }

        Set<String> candidates = theTopicViewStore.getViewsThatMayMapTo(removedPaths);
        Set<String> viewsToProcess;
        if (subsequentViews != null) {
            // Only the subsequent views that the store reports may map to the removed paths are
            // kept. With subsequentViews {a, b} and candidates {b, c}, only b is kept.
            viewsToProcess = subsequentViews.stream()
                .filter(candidates::contains)
                .collect(Collectors.toSet());
        }
        else {
            viewsToProcess = candidates;
        }

        if (replacedView != null) {
            // The replaced view is always reevaluated, even when it is not among the candidates
            // for the removed paths.
            viewsToProcess.add(replacedView);
        }

        if (!viewsToProcess.isEmpty()) {
            theReevaluationService.reevaluateViews(viewsToProcess);
        }
    }

    @Override
    public void requestReevaluationOfTopicAgainstView(
        ReferenceSource topic,
        String topicViewName,
        IBytes oldValue) {

        theReevaluationService.reevaluateTopicAgainstView(topic, topicViewName, oldValue);
    }

    @Override
    public void reevaluateViewForAdds(String viewName) {
        TopicViewModel view = theTopicViewStore.getView(viewName);
        if (view == null) {
            // Topic view must have been removed
            return;
        }

        if (view.isRemote()) {
            theRemoteTopicViewManagement.reevaluateRemoteTopicViewForAdds(view);
        }
        else {
            findMatchedTopics(view)
                .forEach(topic -> topic.reevaluateTopicViewForAdds(viewName));
        }
    }

    @Override
    public boolean precedes(TopicViewModel view1, TopicViewModel view2) {
        return theTopicViewStore.precedes(view1, view2);
    }

    @Override
    public TopicViewPreservedAdds createTopicViewPreservedAdds(
        TopicViewTopicServices topicViewTopicServices,
        ScheduledExecutorService executorService) {

        return new TopicViewPreservedAddsImpl(topicViewTopicServices, executorService);
    }

    @Override
    public void referenceTopicAdded(ReferenceTopic newTopic) {
        theReferenceSourceMappings.referenceTopicAdded(newTopic);
    }

    @Override
    public Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource removedTopic) {
        return theReferenceSourceMappings.topicRemoved(removedTopic);
    }

    @Override
    public void evaluateSourceTopicRemoval(
        ReferenceSource topic,
        Consumer<ReferenceTopic> toRemove) {

        theReferenceSourceMappings.evaluateSourceTopicRemoval(topic, toRemove);
    }

    @Override
    public RemoteTopic getRemoteTopic(String serverName, String path) {
        return theRemoteTopicViewManagement.getRemoteTopic(serverName, path);
    }

    @Override
    public RemoteTopic getRemoteTopic(String serverName, int topicId) {
        return theRemoteTopicViewManagement.getRemoteTopic(serverName, topicId);
    }

    /**
     * Obtains a list of non-removed reference topics that match a given view per
     * the view's topic-selector.
     *
     * @param view a reference {@link TopicViewModel}
     * @return list of reference topics
     */
    private List<ReferenceSource> findMatchedTopics(TopicViewModel view) {
        List<ReferenceSource> matchedTopics = new ArrayList<>();
        // Unlike findMatchedTopicsMap, this also requires the topic to be ready for topic views.
        // Topics that are not ready are skipped.
        view.getSourceSelector().selectFrom(theTopicTree, ReferenceSource.class, node -> {
            if (!node.isRemoved()) {
                if (node.isTopicViewReady()) {
                    // The topic is ready to receive the view
                    // Make it available
                    if (viewCanRead(view, node, node.getPath())) {
                        matchedTopics.add(node);
                    }
                }
            }
        });
        return matchedTopics;
    }

    /**
     * Finds non-removed topics selected by a view and generates a map keyed by topic path.
     *
     * @param view a reference {@link TopicViewModel}
     * @return a map of reference topics keyed by topic path
     */
    private Map<String, ReferenceSource> findMatchedTopicsMap(TopicViewModel view) {
        Map<String, ReferenceSource> matchedTopics = new HashMap<>();
        // Unordered selection is enough because the result is keyed by path. The readiness check
        // is not applied here.
        view.getSourceSelector().selectFromUnordered(theTopicTree, ReferenceSource.class, node -> {
            if (!node.isRemoved()) {
                String path = node.getPath();
                if (viewCanRead(view, node, path)) {
                    matchedTopics.put(path, node);
                }
            }
        });
        return matchedTopics;
    }

    /**
     * @see Authorisation#hasPathAccess(AuthenticatedPrincipal, ImmutableEnumSet, String)
     * @param topicView
     *     the topic view
     * @param topic
     *     the topic
     * @param topicPath
     *     the Topic path.
     * @return true if view can read
     */
    private boolean viewCanRead(
        TopicViewModel topicView,
        ReferenceSource topic,
        String topicPath) {

        AuthenticatedPrincipal topicViewPrincipal =
            topicView.getAuthenticatedPrincipal();
        // Access is granted either by READ_TOPIC on the path or by the topic itself authorising
        // the view's principal.
        return theAuthorisation.hasPathAccess(topicViewPrincipal, READ_TOPIC_PERMISSIONS, topicPath)
            || topic.isPrincipalAuthorised(topicViewPrincipal);
    }

    private void updateTopicContext(
        ReferenceSource topic,
        String viewName,
        TopicViewModel newView,
        Consumer<ReferenceTopic> toRemove) {

        // A topic created through this view's own chain is left untouched.
        if (!getCreatingViews(topic).contains(viewName)) {
            TopicViewContext context = getContext(topic, newView);
            if (context == null) {
                // When no context can be made for the new view, the old one is removed. If the
                // topic did not hold the view, nothing further is done.
                if (!topic.onTopicViewRemoved(viewName)) {
                    return;
                }
            }
            else {
                // Replace old reference topic
                topic.replaceTopicView(context, theTopicViewStore);
            }
            // Reached after a replacement or after the old view was actually removed.
            theReferenceSourceMappings.evaluateRemovalOfTopicViewFromTopic(
                topic,
                viewName,
                toRemove);
        }
    }

    /**
     * Obtains the set of views that may have created this topic.
     *
     * @param selectedTopic  a {@link ReferenceSource}
     * @return the set of view names; possibly empty
     */
    private static Set<String> getCreatingViews(ReferenceSource selectedTopic) {
        // Only reference topics have creating views. Any other source yields an empty, immutable
        // set.
        if (selectedTopic instanceof ReferenceTopic) {
            Set<String> viewsVisited = new HashSet<>();
            ReferenceTopic referenceTopic = (ReferenceTopic) selectedTopic;
            // Walk the chain of reference topics, collecting the views that
            // created each of them.
            for (;;) {
                TopicViewModel creatingTopicView =
                    referenceTopic.getTopicView();
                viewsVisited.add(creatingTopicView.getName());
                // Get the topic selected by the topic view. This could be the
                // source of this reference topic or could be another reference
                // topic.
                ReferenceSource matchedTopic = referenceTopic.getMatchedTopic();
                // The walk stops at the first matched topic that is not a reference topic. If R1
                // is made by v1 from R2, and R2 by v2 from plain topic T, the result is {v1, v2}.
                if (matchedTopic instanceof ReferenceTopic) {
                    referenceTopic = (ReferenceTopic) matchedTopic;
                }
                else {
                    break;
                }
            }
            return viewsVisited;
        }
        return Collections.emptySet();
    }

}
