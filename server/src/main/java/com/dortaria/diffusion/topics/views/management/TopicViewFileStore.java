package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.function.Consumer;

/**
 * Keeps the topic views of this server in a file, so that they survive a restart.
 */
public interface TopicViewFileStore extends SerialisedObjectFileStore<TopicViewModel> {

    /**
     * Pass each stored view to a consumer.
     *
     * @param views the consumer
     */
    void restore(Consumer<TopicViewModel> views);

    /**
     * Store a view, replacing any stored view with the same name.
     *
     * @param view the view
     */
    void add(TopicViewModel view);

    /**
     * Remove a stored view.
     *
     * @param viewName the view name
     */
    void remove(String viewName);
}
