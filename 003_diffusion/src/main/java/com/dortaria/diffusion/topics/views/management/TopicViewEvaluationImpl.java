/*
 * Keeps topic views and the topics they select in step. When a view is added, removed or replaced,
 * or a source topic appears, it finds the topics in the tree that the view's selector matches and
 * that the view's principal may read. It then attaches, replaces or drops contexts for that view
 * on those topics. Views marked remote go to the remote topic view management instead of the local
 * tree walk. Reference-topic bookkeeping goes to ReferenceSourceMappings, and reevaluation is
 * queued on a TopicViewReevaluator built in setServices, which must run before any method that
 * uses what it sets.
 */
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

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation of a {@link TopicViewEvaluation}.
 *
 */
@ThreadSafe
public final class TopicViewEvaluationImpl implements TopicViewEvaluation {

    /**
     * Only READ_TOPIC is checked when deciding whether a view's principal may see a source path.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicTree theTopicTree;
    private final TopicViewStore theTopicViewStore;
    private final Authorisation theAuthorisation;
    private final ServerThreadPools theServerThreadPools;
    /**
     * Built here from the JSON patcher rather than injected; it is where getContext gets every
     * context this class hands to topics.
     */
    private final TopicViewContexts theContexts;
    private final ReferenceSourceMappings theReferenceSourceMappings;

    /**
     * These three stay null until setServices runs; volatile so values set there are seen by
     * threads that later call the view methods.
     */
    @GuardedBy("Set in pico construction")
    private volatile TopicViewTopicServices theTopicViewTopicServices;

    @GuardedBy("Set in pico construction")
    private volatile TopicViewReevaluator theReevaluationService;

    @GuardedBy("Set in pico construction")
    private volatile RemoteTopicViewManagement theRemoteTopicViewManagement;

    /**
     * @param topicTree                     {@link #theTopicTree}
     * @param topicViewStore                {@link #theTopicViewStore}
     * @param authorisation                 {@link #theAuthorisation}
     * @param serverThreadPools             {@link #theServerThreadPools}
     * @param jsonPatcher                   {@link #theContexts}
     * @param referenceSourceMappings       {@link #theReferenceSourceMappings}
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
     * Set (non-injected) services.
     *
     * @param topicViewTopicServices     topic services
     * @param topicViewServices    topic view services
     * @param remoteTopicViewManagement remote registrations
     */
    public void setServices(
        TopicViewTopicServices topicViewTopicServices,
        TopicViewServices topicViewServices,
        RemoteTopicViewManagement remoteTopicViewManagement) {
        theTopicViewTopicServices = topicViewTopicServices;
        // A new reevaluator is built on every call, so views queued on an earlier one are not
        // carried over to the new one.
        theReevaluationService = new TopicViewReevaluator(
            topicViewServices,
            theTopicViewStore,
            theServerThreadPools
        );
        theRemoteTopicViewManagement = remoteTopicViewManagement;
    }

    @Override
    public void topicViewAdded(TopicViewModel topicView) {
        // Remote views go wholly to the remote management; only local views walk the local topic
        // tree here.
        if (topicView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewAdded(topicView);
        }
        else {
            findMatchedTopics(topicView).forEach(topic -> addViewToTopic(topic, topicView));
        }
    }

    @Override
    public void addViewToTopic(ReferenceSource topic, TopicViewModel view) {
        TopicViewContext context = getContext(topic, view);
        // A null context leaves the topic untouched.
        if (context != null) {
            topic.addTopicViews(Collections.singletonList(context));
        }
    }

    @Override
    public TopicViewContext getContext(ReferenceSource topic, TopicViewModel view) {
        return theContexts.getContext(view, topic, theTopicViewTopicServices, theReferenceSourceMappings);
    }

    @Override
    public void topicViewRemoved(TopicViewModel topicView, Consumer<ReferenceTopic> toRemove) {
        if (topicView.isRemote()) {
            theRemoteTopicViewManagement.onRemoteTopicViewRemoved(
                topicView,
                theReferenceSourceMappings,
                toRemove);
        }
        else {
            String viewName = topicView.getName();
            // Each matched topic drops the view first; the mappings then report through toRemove
            // the reference topics to drop for that view name.
            findMatchedTopics(topicView).forEach(topic -> topic.onTopicViewRemoved(viewName));
            theReferenceSourceMappings.evaluateTopicViewRemoval(viewName, toRemove);
        }
        // Runs for both remote and local views, after the topics have let go of the view.
        theContexts.viewRemoved(topicView);
    }

    @Override
    public void topicViewReplaced(
        TopicViewModel oldView,
        TopicViewModel newView,
        Consumer<ReferenceTopic> toRemove) {

        // In every branch below, contexts are removed and mappings are evaluated under the old
        // view's name.
        final String viewName = oldView.getName();

        // Four cases by where each version lives: both remote goes wholly to the remote
        // management; remote to local removes remotely, then applies the new view to local
        // matches; local to remote detaches locally, then inserts remotely; local to local
        // compares matched paths.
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
            findMatchedTopics(newView).forEach(topic ->
                updateTopicContext(topic, viewName, newView, toRemove));
        }
        else if (newView.isRemote()) {
            findMatchedTopics(oldView).forEach(topic -> {
                topic.onTopicViewRemoved(viewName);
            });
            theReferenceSourceMappings.evaluateTopicViewRemoval(viewName, toRemove);
            theRemoteTopicViewManagement.onRemoteTopicViewInserted(newView, this);
        }
        else {
            // Both maps are keyed by path and, unlike findMatchedTopics, do not require the topic
            // to be view-ready.
            Map<String, ReferenceSource> removals = findMatchedTopicsMap(oldView);
            Map<String, ReferenceSource> updates = findMatchedTopicsMap(newView);

            // Dropping every path the new view still matches leaves in removals only the topics
            // the view no longer selects. Example: old matches a and b, new matches b and c, so
            // removals becomes {a} and updates stays {b, c}.
            updates.keySet().forEach(path -> {
                ReferenceSource source = removals.remove(path);
            });

            removals.values()
                    .forEach(topic -> {
                        // Mappings are evaluated only when onTopicViewRemoved returns true for the
                        // topic.
                        if (topic.onTopicViewRemoved(viewName)) {
                            theReferenceSourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);
                        }
                    });

            // Topics matched by both versions have their context replaced rather than removed and
            // added again.
            updates.values()
                    .forEach(topic -> updateTopicContext(topic, viewName, newView, toRemove));
        }
        theContexts.viewRemoved(oldView);
    }

    @Override
    public void monitorLocalTopic(ReferenceSource topic) {
        String topicPath = topic.getPath();
        // Views in this topic's creation chain are skipped, so a view is not applied to a topic it
        // produced, directly or through other reference topics.
        Set<String> creatingViews = getCreatingViews(topic);

        List<TopicViewContext> contexts = new ArrayList<>();
        theTopicViewStore.forLocalViewsThatSelect(topicPath, view -> {
            if (!creatingViews.contains(view.getName())) {
                addContextForView(view, topic, topicPath, contexts);
            }
        });
        // All qualifying contexts are added in one call before the mappings learn of the topic, so
        // the topic already carries its views when the mappings see it.
        topic.addTopicViews(contexts);
        theReferenceSourceMappings.topicAdded(topic);
    }

    @Override
    public void monitorRemoteTopic(RemoteTopic topic, String serverName) {
        String topicPath = topic.getPath();
        List<TopicViewContext> contexts = new ArrayList<>();
        // Unlike the local case, creating views are not filtered out here.
        theTopicViewStore.forRemoteViewsThatSelect(topicPath, serverName, view -> {
            addContextForView(view, topic, topicPath, contexts);
        });
        topic.addTopicViews(contexts);
        theReferenceSourceMappings.topicAdded(topic);
    }

    private void addContextForView(
        TopicViewModel view,
        ReferenceSource topic,
        String path,
        List<TopicViewContext> contexts) {
        // A context is collected only if the read check passes and the context is non-null.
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

        // Parsed as: nothing removed, or an explicit empty subsequent set with no replaced view;
        // either way there is nothing to reevaluate. A null subsequentViews never takes this
        // return.
        if (removedPaths.isEmpty() || subsequentViews != null && subsequentViews.isEmpty() && replacedView == null) {
            return;
        }

        Set<String> candidates = theTopicViewStore.getViewsThatMayMapTo(removedPaths);

        // subsequentViews may be null, in which case all candidates are processed
        Set<String> viewsToProcess;
        if (subsequentViews != null) {
            // Keeps only the subsequent views that the store says may map to the removed paths.
            // Example: subsequent {V1, V2} and candidates {V2, V3} give {V2}.
            viewsToProcess = subsequentViews.stream()
                .filter(candidates::contains)
                .collect(Collectors.toSet());
        }
        else {
            viewsToProcess = candidates;
        }

        if (replacedView != null) {
            // The replaced view is reevaluated even when it is not a candidate.
            viewsToProcess.add(replacedView);
        }

        if (!viewsToProcess.isEmpty()) {
            // The reevaluator only queues the names and handles them on a delayed background task,
            // so requests that arrive close together are merged.
            theReevaluationService.reevaluateViews(viewsToProcess);
        }
    }

    @Override
    public void requestReevaluationOfTopicAgainstView(ReferenceSource topic, String topicViewName, IBytes oldValue) {
        theReevaluationService.reevaluateTopicAgainstView(topic, topicViewName, oldValue);
    }

    @Override
    public void reevaluateViewForAdds(String viewName) {
        TopicViewModel view = theTopicViewStore.getView(viewName);
        // An unknown view name is ignored.
        if (view == null) {
            return;
        }
        if (view.isRemote()) {
            theRemoteTopicViewManagement.reevaluateRemoteTopicViewForAdds(view);
        }
        else {
            // Only ready topics that the view can read are asked to reevaluate, since
            // findMatchedTopics filters on both.
            findMatchedTopics(view).forEach(topic ->
                topic.reevaluateTopicViewForAdds(viewName));
        }
    }

    @Override
    public boolean precedes(TopicViewModel view1, TopicViewModel view2) {
        return theTopicViewStore.precedes(view1, view2);
    }

    @Override
    public TopicViewPreservedAdds createTopicViewPreservedAdds(TopicViewTopicServices topicViewTopicServices,
                                                               ScheduledExecutorService executorService) {
        // A new instance on each call; this class keeps no reference to it.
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
    public void evaluateSourceTopicRemoval(ReferenceSource topic, Consumer<ReferenceTopic> toRemove) {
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

    // PRIVATE

    private List<ReferenceSource> findMatchedTopics(TopicViewModel view) {
        List<ReferenceSource> matchedTopics = new ArrayList<>();
        view.getSourceSelector().selectFrom(theTopicTree, ReferenceSource.class, node -> {
            // Collect the topic if it is ready and the view can read it
            if (node.isTopicViewReady() && viewCanRead(view, node, node.getPath())) {
                matchedTopics.add(node);
            }
        });
        return matchedTopics;
    }

    private Map<String, ReferenceSource> findMatchedTopicsMap(TopicViewModel view) {
        Map<String, ReferenceSource> matchedTopics = new HashMap<>();
        view.getSourceSelector().selectFromUnordered(theTopicTree, ReferenceSource.class, node -> {
            String path = node.getPath();
            // A later node with the same path replaces an earlier one in the map.
            if (viewCanRead(view, node, path)) {
                matchedTopics.put(path, node);
            }
        });
        return matchedTopics;
    }

    private boolean viewCanRead(TopicViewModel topicView, ReferenceSource topic, String topicPath) {
        AuthenticatedPrincipal topicViewPrincipal = topicView.getAuthenticatedPrincipal();
        // Either a READ_TOPIC grant on the path for the view's principal or the topic's own
        // authorisation of that principal is enough.
        return theAuthorisation.hasPathAccess(topicViewPrincipal, READ_TOPIC_PERMISSIONS, topicPath)
                || topic.isPrincipalAuthorised(topicViewPrincipal);
    }

    private void updateTopicContext(
        ReferenceSource topic,
        String viewName,
        TopicViewModel newView,
        Consumer<ReferenceTopic> toRemove) {

        // Nothing is done for a view that lies in the topic's creation chain.
        if (!getCreatingViews(topic).contains(viewName)) {
            TopicViewContext context = getContext(topic, newView);
            if (context == null) {
                // With no context under the new view, the old one is removed; if the topic did not
                // hold it, the mappings have nothing to evaluate.
                if (!topic.onTopicViewRemoved(viewName)) {
                    return;
                }
            }
            else {
                // Otherwise the existing context is swapped for the new one; in both outcomes the
                // mappings are evaluated next.
                topic.replaceTopicView(context, theTopicViewStore);
            }
            theReferenceSourceMappings.evaluateRemovalOfTopicViewFromTopic(topic, viewName, toRemove);
        }
    }

    /*
     * Collects the names of the views that created the referenced topic, following the chain of matched
     * reference topics, so that a view is not applied to topics it created itself.
     */
    private static Set<String> getCreatingViews(ReferenceSource selectedTopic) {
        // Example: topic C made by view V2 from reference topic B, itself made by V1 from plain
        // topic A, yields {V2, V1}. A topic that is not a reference topic gets an empty set.
        if (selectedTopic instanceof ReferenceTopic) {
            Set<String> viewsVisited = new HashSet<>();
            ReferenceTopic referenceTopic = (ReferenceTopic) selectedTopic;
            while (true) {
                TopicViewModel creatingTopicView = referenceTopic.getTopicView();
                viewsVisited.add(creatingTopicView.getName());
                ReferenceSource matchedTopic = referenceTopic.getMatchedTopic();
                if (!(matchedTopic instanceof ReferenceTopic)) {
                    return viewsVisited;
                }
                referenceTopic = (ReferenceTopic) matchedTopic;
            }
        }
        else {
            return Collections.emptySet();
        }
    }
}
