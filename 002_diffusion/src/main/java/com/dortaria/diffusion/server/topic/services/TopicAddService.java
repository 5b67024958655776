/*
 * Adds a topic on behalf of a session and completes with the add result. Requests with an unknown
 * topic type are refused at once. Otherwise the removal-policy services prepare the specification,
 * its properties are validated, and the topic is added asynchronously. Specification errors raised
 * while preparing become failed futures. Failures of the asynchronous add are mapped from the
 * legacy incompatibility exceptions to the matching TopicControl API exceptions.
 */
package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * A service for adding topics.
 */
@Immutable
public final class TopicAddService
    extends AbstractService<TopicAddRequest, TopicControl.AddTopicResult, SessionDescription> {

    private final TopicServices theTopicServices;
    private final TopicRemovalPolicyServices theTopicRemovalPolicyServices;

    /**
     * Constructor.
     */
    public TopicAddService(
        TopicServices topicServices,
        TopicRemovalPolicyServices topicRemovalPolicyServices) {
        theTopicServices = topicServices;
        theTopicRemovalPolicyServices = topicRemovalPolicyServices;
    }

    @Override
    public CompletionStage<TopicControl.AddTopicResult> safeOnRequest(
            SessionDescription session,
            TopicAddRequest request) {
            // This check comes first, so an unsupported type fails before the removal-policy
            // services or the topic tree are touched.
            if (request.getTopicSpecification().getType() == TopicType.UNKNOWN_TOPIC_TYPE) {
                return CompletableFuture.failedFuture(
                    new TopicControl.InvalidTopicSpecificationException("Unsupported topic type"));
            }

            final String topicPath = request.getTopicPath();

            try {
                // The prepared specification, not the one in the request, is the one validated and
                // added. The session id is passed along with the path.
                final TopicSpecification specification =
                        theTopicRemovalPolicyServices.prepareSpecification(
                            topicPath,
                            request.getTopicSpecification(),
                            session.getSessionId());

                TopicServices.validateTopicPropertiesForAdd(specification.getProperties());
                // The add is tagged as an application operation. Its stage is reshaped by handle
                // so that both the success and the failure path can be adjusted.
                return theTopicServices
                    .addTopicAsync(topicPath, OperationType.APPLICATION, specification)
                    .handle((r, e) -> {
                        if (e != null) {
                            // Throwing from inside handle fails the returned stage. Wrapping in
                            // CompletionException keeps the translated exception as the cause that
                            // callers see.
                            throw new CompletionException(translateLegacyExceptions(e));
                        }
                        // The add yields a pair, and only its second element, the AddTopicResult,
                        // is passed back to the caller.
                        return r.getSecond();
                    });
            } catch (TopicAddSpecificationException e) {
                // This turns a synchronous specification error into a failed stage, so callers
                // always get a CompletionStage and never a thrown exception.
                return e.toApiFailedFuture();
            }
        }

        /**
         * Translates legacy topic exceptions into their API equivalents,
         * unwrapping any {@link CompletionException}.
         * @param t the failure.
         * @return an API equivalent, or the failure itself if there is none.
         */
        private static Throwable translateLegacyExceptions(Throwable t) {
            if (t instanceof CompletionException) {
                // The recursion peels off every layer of CompletionException before the type
                // checks below, so a doubly wrapped legacy exception is still mapped.
                return translateLegacyExceptions(t.getCause());
            }
            if (t instanceof IncompatibleTopicException) {
                return new TopicControl.ExistingTopicException(t.getMessage());
            }
            if (t instanceof IncompatibleTopicStateException) {
                return new TopicControl.IncompatibleExistingTopicException(t.getMessage());
            }
            // Any other failure is passed on unchanged.
            return t;
        }
    }
