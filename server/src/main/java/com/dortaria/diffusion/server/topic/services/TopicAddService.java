/*
 * Handles a request to add a topic. It rejects unknown topic types, lets the removal policy
 * service prepare the specification for the requesting session, validates the resulting properties
 * and starts an asynchronous add. The callback is bound to that future. Failures are mapped to the
 * client-facing topic control exceptions, whether the add fails asynchronously or the preparation
 * throws first.
 */
package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A service to handle topic add requests.
 *
 */
@Immutable
public final class TopicAddService
    extends AbstractCommandService<TopicAddRequest, TopicControl.AddTopicResult, SessionDescription> {

    private final TopicServices theTopicServices;
    private final TopicRemovalPolicyServices theTopicRemovalPolicyServices;

    /**
     * Create an instance of {@link TopicAddService}.
     *
     * @param topicServices the topic services
     * @param topicRemovalPolicyServices topic removal services
     */
    public TopicAddService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices
    ) {
        theTopicServices = topicServices;
        this.theTopicRemovalPolicyServices = topicRemovalPolicyServices;
    }

    @Override
    public void safeOnRequest(
        SessionDescription session,
        TopicAddRequest request,
        CommandService.ServiceCallback<TopicControl.AddTopicResult> callback
    ) {
        // Rejected before any preparation, with a specification-invalid error.
        if (request.getTopicSpecification().getType() == TopicType.UNKNOWN_TOPIC_TYPE) {
            callback.fail(ErrorReasonException.TOPIC_SPECIFICATION_INVALID, "Unsupported topic type");
            return;
        }

        String topicPath = request.getTopicPath();

        try {
            // The session id is passed so that the removal policy service can adjust the
            // specification for this session before validation.
            final TopicSpecification specification = theTopicRemovalPolicyServices.prepareSpecification(
                topicPath,
                request.getTopicSpecification(),
                session.getSessionId()
            );

            // validate specification
            TopicServices.validateTopicPropertiesForAdd(specification.getProperties());

            // The add completes with a pair whose second element is the add result returned to the
            // client.
            callback.bind(translateLegacyExceptions(
                theTopicServices
                    .addTopicAsync(topicPath, OperationType.APPLICATION, specification)
                    .thenApply(Pair::getSecond)
            ));
        }
        catch (TopicAddException e) {
            // A TopicAddException thrown while preparing, validating or starting the add fails the
            // request with the exception's own error reason.
            callback.fail(e.toErrorReason(), e.getMessage());
        }
    }

    /**
     * Unwraps nested CompletionExceptions, then maps the incompatible-topic and incompatible-state
     * exceptions to their topic control counterparts and TopicAddException to an API exception
     * built from its error reason; any other throwable is returned unchanged.
     */
    private static Throwable translateLegacyExceptions(Throwable t) {
        if (t instanceof CompletionException) {
            return translateLegacyExceptions(t.getCause());
        }
        if (t instanceof IncompatibleTopicException) {
            return new TopicControl.ExistingTopicException(t.getMessage());
        }
        if (t instanceof IncompatibleTopicStateException) {
            return new TopicControl.IncompatibleExistingTopicException(t.getMessage());
        }
        if (t instanceof TopicAddException) {
            return ErrorReasonException.toApiException(((TopicAddException) t).toErrorReason(), t.getMessage());
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <R> CompletionStage<R> translateLegacyExceptions(CompletionStage<R> future) {
        // A successful result passes through untouched; only a failure is translated.
        return future.exceptionally(
            // rethrows the translated exception without wrapping it
            t -> {
                // The return below is never reached, because sneakyThrow always throws; it only
                // satisfies the function's return type.
                sneakyThrow(translateLegacyExceptions(t));
                return null;
            });
    }


    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        // The unchecked cast lets a checked exception be thrown from the lambda above, which
        // cannot declare it.
        throw (E) e;
    }
}
