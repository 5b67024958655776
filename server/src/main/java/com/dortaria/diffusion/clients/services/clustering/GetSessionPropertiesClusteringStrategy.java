package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;

import java.util.concurrent.CompletionStage;

/**
 * Interface allowing get session properties requests to be intercepted.
 */
@FunctionalInterface
public interface GetSessionPropertiesClusteringStrategy {

	/**
	 * Invoke the request on the correct cluster peer.
	 * @param request  The request
	 * @return A future to signal completion.
	 */
	CompletionStage<GetSessionPropertiesResult> invokeOnPeer(
			GetSessionPropertiesRequest request);
}
