package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;

/**
 * API to manage Topic View evaluation.
 * <p>
 * Note: Methods annotated with GuardedBy("TopicManagerImpl.theTopicsLock") should be called with that lock
 * held.
 */
public interface TopicViewEvaluation extends TopicViewPrecedence, TopicViewContextFactory {

    /**
     * Initialise evaluation for new view.
     *
     * @param topicView to init.
     */
    @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
    void topicViewAdded(TopicViewModel topicView);

    /**
     * Removes the view from the evaluation structures.
     *
     * @param topicView to removed.
     * @param registerTopic to call back for each reference topic affected.
     */
    @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
    void topicViewRemoved(TopicViewModel topicView, Consumer<ReferenceTopic> registerTopic);

    /**
     * Moved evaluation context from old view to new view.
     *
     * @param oldView replaced.
     * @param newView replacement.
     * @param registerTopic callback for each reference topic affected.
     */
    @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
    void topicViewReplaced(
        TopicViewModel oldView,
        TopicViewModel newView,
        Consumer<ReferenceTopic> registerTopic);

    /**
     * Notify evaluation about local source topic.
     *
     * @param sourceTopic the local source topic.
     */
    @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
    void monitorLocalTopic(ReferenceSource sourceTopic);

    /**
     * Notify evaluation about remote source topic.
     *
     * @param sourceTopic the remote source topic.
     * @param serverName of source server
     */
    @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
    void monitorRemoteTopic(RemoteTopic sourceTopic, String serverName);

    /**
     * Re-evaluate the nominated view for the additions flag.
     *
     * @param viewName of view to check
     */
    void reevaluateViewForAdds(String viewName);

    /**
     * Request re-evaluation of all removed topics.
     *
     * @param deletedTopics removed.
     * @param viewName of view requesting update.
     * @param foundTopics which have been emitted.
     */
    void requestReevaluationForRemovedTopics(Collection<? extends PathBinding> deletedTopics, String viewName,
        Set<String> foundTopics);

    /**
     * Re-evaluate source topic against a particular view.
     *
     * @param sourceTopic updated.
     * @param viewName to evaluate against.
     * @param retainedValue of source topic.
     */
    void requestReevaluationOfTopicAgainstView(ReferenceSource sourceTopic, String viewName, IBytes retainedValue);

    /**
     * Add the view to the reference map for the source topic.
     *
     * @param sourceTopic updated.
     * @param view to search.
     */
    void addViewToTopic(ReferenceSource sourceTopic, TopicViewModel view);

    /**
     * Called to create a TopicViewPreservedAdds object for this evaluation policy.
     *
     * @param topicServices for topic evaluation.
     * @param executor for background tasks.
     * @return the object for this evaluation based on the configuration set.
     */
    TopicViewPreservedAdds createTopicViewPreservedAdds(TopicViewTopicServices topicServices,
        ScheduledExecutorService executor);

    /**
     * Called new reference topic added.
     *
     * @param referenceTopic to add to evaluation structures.
     */
    void referenceTopicAdded(ReferenceTopic referenceTopic);

    /**
     * Called to removed references for the source topic from evaluation structures.
     *
     * @param sourceTopic the source topic being removed.
     * @return updates that need to be processed.
     */
    Set<Pair<ReferenceSource,String>> topicRemoved(ReferenceSource sourceTopic);

    /**
     * Called for the dependencies of the topic being removed in case is has itself source topics.
     *
     * @param topic which is being to removed.
     * @param registerTopic updates to call back for each reference topic affected.
     */
    void evaluateSourceTopicRemoval(ReferenceSource topic, Consumer<ReferenceTopic> registerTopic);

    /**
     * @param serverName of remote server.
     * @param path of remote topic.
     * @return remote topic instance of view context
     */
    RemoteTopic getRemoteTopic(String serverName, String path);

    /**
     * @param serverName name of server where remote topic is located
     * @param topicId id of remote topic
     * @return RemoteTopic
     */
    RemoteTopic getRemoteTopic(String serverName, int topicId);
}
