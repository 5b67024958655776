package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletionStage;

/**
 * Interface allowing session ID requests to be intercepted.
 */
public interface SessionIdClusteringStrategy {

	/**
	 * Invoke the request on the correct cluster peer.
	 * @param service  The service endpoint
	 * @param command  The request
	 * @return A future to signal completion.
	 */
	<C extends AbstractSessionIdRequest> CompletionStage<Void> invokeOnPeer(
			ServiceDefinition<C, Void> service,
			C command);

	/**
	 * Pass on a subscription request to the peer that owns the client.
	 * @param request The request to send
	 * @return A future to signal completion.
	 */
	CompletionStage<Void> invokeSubscribeById(SubscriptionRequest request);

	/**
	 * Pass on an unsubscribe request to the peer that owns the client.
	 * @param request The request to send
	 * @return A future to signal completion.
	 */
	CompletionStage<Void> invokeUnsubscribeById(SubscriptionRequest request);

	/**
	 * Pass on an unsubscribe all request to the peer that owns the client.
	 * @param request The request to send
	 * @return A future to signal completion.
	 */
	CompletionStage<Void> invokeUnsubscribeAllById(UnsubscribeAllControlRequest request);

	/**
	 * Pass on a get topic selections request to the peer that owns the client.
	 * @param request The request to send
	 * @return A future providing the topic selections.
	 */
	CompletionStage<GetSelectorsResult> invokeGetTopicSelections(GetSelectorsRequest request);
}
