package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Services for managing topic views.
 */
public interface TopicViewServices extends Startable {

    /**
     * Create or replace a topic view.
     *
     * @param session the session making the request
     * @param name the view name
     * @param specification the view specification
     * @return a future for the result, which reports specification errors
     */
    CompletableFuture<CreateTopicViewResult> createTopicView(
        SessionDescription session,
        String name,
        String specification);

    /**
     * @return the topic views, in order of precedence
     */
    List<TopicViewModel> getTopicViews();

    /**
     * @param name the view name
     * @return the topic view, or {@code null} if there is none
     */
    TopicViewModel getTopicView(String name);

    /**
     * Remove a topic view.
     *
     * @param session the session making the request
     * @param name the view name
     * @return a future that completes when the view has been removed
     */
    CompletableFuture<Void> removeTopicView(SessionDescription session, String name);

    /**
     * Re-evaluate a source topic against a view, if it can be done without waiting for locks.
     *
     * @param topic the source topic
     * @param viewName the view name
     * @param oldValue the value of the source topic when the re-evaluation was requested
     * @return {@code false} if the re-evaluation could not be done and should be tried again
     */
    boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue);

    /**
     * Re-evaluate a view for every source topic, if it can be done without waiting for locks.
     *
     * @param viewName the view name
     * @return {@code false} if the re-evaluation could not be done and should be tried again
     */
    boolean tryReevaluateTopicViewForAdds(String viewName);
}
