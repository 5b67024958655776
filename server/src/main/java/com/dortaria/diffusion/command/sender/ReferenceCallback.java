package com.dortaria.diffusion.command.sender;

/**
 * Receives the outcome of a command sent through a {@link ServiceReference}.
 *
 * @param <R> the response type
 */
public interface ReferenceCallback<R> {

    /**
     * Called with the response.
     *
     * @param response the response
     */
    void onResponse(R response);

    /**
     * Called if the command failed.
     *
     * @param failure the failure
     */
    void onFailure(Throwable failure);
}
