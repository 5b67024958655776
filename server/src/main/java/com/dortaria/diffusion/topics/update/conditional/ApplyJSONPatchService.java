package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractService;

import java.util.concurrent.CompletionStage;

/**
 * Service for applying a JSON patch to a topic.
 *
 */
public final class ApplyJSONPatchService
    extends AbstractService<ApplyJSONPatchRequest, Integer, SessionDescription> {
    private final ConditionalUpdater updater;

    /**
     * Construct a service for handling an {@link ApplyJSONPatchRequest}.
     * @param updater Provides update functionality.
     */
    public ApplyJSONPatchService(ConditionalUpdater updater) {
        this.updater = updater;
    }

    @Override
    protected CompletionStage<Integer> safeOnRequest(
        SessionDescription session, final ApplyJSONPatchRequest command) {

        // The stage completes with -1 when the patch is applied. If an operation fails while
        // computing the delta, it completes normally with the failed operation's value.
        return updater.applyJsonPatch(command.getPath(), command.getPatch(), command.getConstraint());
    }

}
