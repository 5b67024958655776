/*
 * Issues and checks one-time credentials for connections between cluster peers, held in a shared
 * Hazelcast map from principal name to credential bytes. generateCredentials makes a random
 * password, stores its bytes under a new principal name and completes with the pair once the store
 * has finished. checkCredentials removes the entry for the offered name and compares it with the
 * offered bytes, so each credential can pass at most once.
 */
package com.dortaria.diffusion.replication.hazelcast.clustering.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.clustering.authentication.ClusterPeerCredentialsManager;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Issues one-time credentials for connections between cluster peers and
 * checks them, through a cluster map. Each credential is removed when it is
 * checked, and expires if it is not used.
 */
@ThreadSafe
public final class HazelcastClusterPeerCredentialsManager implements ClusterPeerCredentialsManager {

    private final SecureRandom random = new SecureRandom();
    /**
     * Keys are principal names; values are the encoded bytes of the stored credentials, compared
     * directly with the offered credentials' bytes.
     */
    private final IMap<String, byte[]> credentials;

    /**
     * Constructor.
     *
     * @param hazelcast the Hazelcast instance
     */
    public HazelcastClusterPeerCredentialsManager(HazelcastInstance hazelcast) {
        this.credentials = hazelcast.getMap(CredentialsMapConfigurator.MAP_NAME);
    }

    @Override
    public CompletableFuture<Void> checkCredentials(String username, Credentials offered) {
        // A missing name or credential fails at once without touching the map, so no stored entry
        // is consumed.
        if (username == null || offered == null) {
            return CompletableFuture.failedFuture(new SecurityException("No cluster peer credentials"));
        }
        // Removing rather than reading consumes the entry whether the check passes or fails, so a
        // second attempt with the same name finds null and fails.
        return credentials.removeAsync(username).toCompletableFuture().thenAccept(expected -> {
            // MessageDigest.isEqual compares the bytes in time that does not depend on where they
            // first differ; the exception thrown here completes the returned future exceptionally.
            if (expected == null || !MessageDigest.isEqual(expected, offered.toBytes())) {
                throw new SecurityException("Invalid cluster peer credentials for " + username);
            }
        });
    }

    @Override
    public CompletableFuture<Pair<String, Credentials>> generateCredentials() {
        // Thirty-two random bytes Base64-encode to a 44-character password.
        final byte[] secret = new byte[32];
        random.nextBytes(secret);
        // A random UUID keeps principal names from colliding between calls and between servers.
        final String principal = "cluster-peer-" + UUID.randomUUID();
        final Credentials generated =
            CredentialsImpl.createPasswordCredentials(Base64.getEncoder().encodeToString(secret));
        // The pair is handed out only after the map write completes, so a peer that receives it
        // can already be checked.
        return credentials.setAsync(principal, generated.toBytes())
            .toCompletableFuture()
            .thenApply(ignored -> Pair.of(principal, generated));
    }
}
