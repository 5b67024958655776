package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import java.util.function.BiConsumer;

import net.jcip.annotations.Immutable;

/**
 * The result of a synchronous topic update: success, or the reason it failed with a description.
 */
@Immutable
public final class UpdateResult {

    /**
     * The result of a successful update.
     */
    public static final UpdateResult SUCCESS = new UpdateResult(null, null);

    private final ErrorReason theErrorReason;
    private final String theDescription;

    private UpdateResult(ErrorReason errorReason, String description) {
        theErrorReason = errorReason;
        theDescription = description;
    }

    /**
     * @param errorReason why the update failed
     * @param description a description of the failure
     * @return the result of a failed update
     */
    public static UpdateResult fromErrorReason(ErrorReason errorReason, String description) {
        return new UpdateResult(errorReason, description);
    }

    /**
     * @return whether the update succeeded
     */
    public boolean isSuccess() {
        return theErrorReason == null;
    }

    /**
     * If the update failed, pass the reason and description to an action.
     *
     * @param action the action
     */
    public void ifError(BiConsumer<ErrorReason, String> action) {
        if (theErrorReason != null) {
            action.accept(theErrorReason, theDescription);
        }
    }

    @Override
    public String toString() {
        return theErrorReason == null ? "SUCCESS" : theErrorReason + ": " + theDescription;
    }
}
