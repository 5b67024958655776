package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
* Client (subscription) services operations.
*/
public interface ClientServices {

    /**
     * Subscribe a client to a set of paths.
     * @param request The request to execute
     * @return An asynchronous state object, which is completed once processing for the request has finished.
     */
    CompletionStage<Void> subscribe(SubscriptionRequest request);

    /**
     * Unsubscribe a client from a set of paths.
     * @param request The request to execute
     * @return An asynchronous state object, which is completed once processing for the request has finished.
     */
    CompletionStage<Void> unsubscribe(SubscriptionRequest request);

    /**
     * Subscribe a client to the paths matching a filter.
     * @param request The request to execute
     * @return An asynchronous state object, which is completed once processing for the request has finished.
     */
    CompletableFuture<CountOrParserErrors> subscribeByFilter(SubscriptionByFilterRequest request);

    /**
     * Unsubscribe a client from the paths matching a filter.
     * @param request The request to execute
     * @return An asynchronous state object, which is completed once processing for the request has finished.
     */
    CompletableFuture<CountOrParserErrors> unsubscribeByFilter(SubscriptionByFilterRequest request);

    /**
     * Unsubscribe client from all paths except excepted.
     *
     * @param request The request to execute
     * @return An asynchronous state object, which is completed once processing for the request
     * has finished.
     */
    CompletionStage<Void> unsubscribeAll(UnsubscribeAllControlRequest request);

    /**
     * Unsubscribe client from all paths except excepted that also match a selector.
     * @param request The request to execute
     * @return An asynchronous state object, which is completed once processing for the request has finished.
     */
    CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(UnsubscribeAllByFilterRequest request);

    /**
     * Returns the topic selections of a client.
     *
     * @param request The request to execute
     * @return An asynchronous result, which is completed once the request has been fulfilled
     */
    CompletionStage<GetSelectorsResult> getTopicSelections(GetSelectorsRequest request);
}
