package com.dortaria.diffusion.clustering.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.CompletableFuture;

/**
 * Manager for processing peer credentials within a cluster
 */
public interface ClusterPeerCredentialsManager {


	/**
	 * Check Credentials
	 *
	 * @param username Credentials user
	 * @param credentials Credentials to verify
	 * @return check credentials completion
	 */
	CompletableFuture<Void> checkCredentials(String username, Credentials credentials);

	/**
	 * Provides new security principal and credentials
	 *
	 * @return generate credentials completion future
	 */
	CompletableFuture<Pair<String, Credentials>> generateCredentials();
}
