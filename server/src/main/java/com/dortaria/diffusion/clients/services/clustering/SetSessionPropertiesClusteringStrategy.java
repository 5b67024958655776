package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;

import java.util.concurrent.CompletionStage;

/**
 * Interface allowing set session properties requests to be intercepted.
 */
@FunctionalInterface
public interface SetSessionPropertiesClusteringStrategy {

	/**
	 * Invoke the request on the correct cluster peer.
	 * @param request The request
	 * @return A future to signal completion.
	 */
	CompletionStage<SetSessionPropertiesResult> invokeOnPeer(
			SetSessionPropertiesRequest request);
}
