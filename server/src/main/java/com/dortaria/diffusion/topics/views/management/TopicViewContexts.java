package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The contexts in which source topics are evaluated against views. Source topics with equal specifications share a
 * context for each view.
 */
@ThreadSafe
final class TopicViewContexts {

    private static final Logger LOG = LoggerFactory.getLogger(TopicViewContexts.class);

    private final JSONPatcher theJSONPatcher;

    @GuardedBy("this")
    private final Map<TopicViewModel, Map<InternalTopicSpecification<?>, TopicViewContext>> theContexts =
        new HashMap<>();

    /**
     * Constructor.
     *
     * @param jsonPatcher applies the patches of views
     */
    TopicViewContexts(JSONPatcher jsonPatcher) {
        theJSONPatcher = jsonPatcher;
    }

    /**
     * Get the context for a source topic and view.
     *
     * @param view the view
     * @param topic the source topic
     * @param topicServices the topic services
     * @param referenceSourceMappings the reference source mappings
     * @return the context, or {@code null} if the view does not apply to the topic or its specification cannot be
     *         mapped
     */
    synchronized TopicViewContext getContext(
        TopicViewModel view,
        ReferenceSource topic,
        TopicViewTopicServices topicServices,
        ReferenceSourceMappings referenceSourceMappings) {

        final InternalTopicSpecification<?> sourceSpecification = topic.getTopicSpecification();
        if (!view.getEvaluator().appliesTo(sourceSpecification)) {
            return null;
        }
        return theContexts
            .computeIfAbsent(view, v -> new HashMap<>())
            .computeIfAbsent(sourceSpecification, s -> {
                final InternalTopicSpecification<?> mappedSpecification;
                try {
                    mappedSpecification = view.getTopicSpecificationMapping().map(s, topicServices);
                }
                catch (IllegalArgumentException e) {
                    LOG.debug("Topic view {} cannot map the specification of {}: {}", view, topic, e.getMessage());
                    return null;
                }
                return new TopicViewContextImpl(
                    view,
                    mappedSpecification,
                    topicServices,
                    theJSONPatcher,
                    referenceSourceMappings);
            });
    }

    /**
     * Forget the contexts of a view.
     *
     * @param view the view
     */
    synchronized void viewRemoved(TopicViewModel view) {
        theContexts.remove(view);
    }
}
