/*
 * Overwrites and removes custom properties on one session, wherever it lives in the cluster. The
 * typed onRequest first looks for the session locally. If it finds it, it applies the change and
 * splits the returned map into changed keys with their values and added keys. It then returns that
 * result as a completed future. If the session is not local, it forwards the request to a peer
 * through the clustering strategy and returns that stage. When info logging is enabled, it logs
 * the case where the peer reports no such session.
 */
package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.SetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.Immutable;

/**
 * Set custom session properties for a client session.
 *
 */
@Immutable
public final class SetSessionPropertiesService implements Service {

    /**
     * Used only to log requests that a peer rejects as an unknown session.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(SetSessionPropertiesService.class);

    /**
     * Local lookup that decides whether the request is handled here or forwarded.
     */
    private final ClientSessions clientSessions;
    /**
     * Forwards the whole request to a peer when the session is not local.
     */
    private final SetSessionPropertiesClusteringStrategy remoteStrategy;

    /**
     * Checked by the typed overload; BRIDGE_PERMISSIONS holds the same permission for the untyped
     * one.
     */
    private static final ImmutableEnumSet PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet BRIDGE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    // Marks the class as already processed by the permission annotations transformer.
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    /**
     * Constructor.
     *
     * @param clientSessions The registry of local clientSessions.
     * @param remoteStrategy How to propagate the request to peers.
     */
    public SetSessionPropertiesService(
        final ClientSessions clientSessions,
        final SetSessionPropertiesClusteringStrategy remoteStrategy) {
        this.clientSessions = clientSessions;
        this.remoteStrategy = remoteStrategy;
    }

    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage<SetSessionPropertiesResult> onRequest(
        final Object controlClient,
        final SetSessionPropertiesRequest request) {

        AccessControl.check(PERMISSIONS);
        final SessionId sessionId = request.getSessionId();

        // A null client sends the request to the remote path below.
        final InternalClient client = clientSessions.getInternalClient(sessionId);
        if (client != null) {
            // The returned map is split by value. A null value marks a key as added, and any other
            // value goes into changed. For example, {a="1", b=null} gives changed {a="1"} and
            // added [b].
            final Map<String, String> result = client
                    .setSessionProperties(request.getOverwriteProperties(), request.getRemoveProperties());
            final Map<String,String> changed = new HashMap<>();
            final List<String> added = new ArrayList<>();
            result.forEach((k, v) -> {
                if (v == null) {
                    added.add(k);
                }
                else {
                    changed.put(k, v);
                }
            });
            // The local path returns an already-completed future, so no peer is contacted.
            return CompletableFuture.completedFuture(SetSessionPropertiesResult.createResult(changed, added));
        }
        // Peer failures, including NoSuchSessionException, reach the caller through this stage.
        CompletionStage<SetSessionPropertiesResult> result = remoteStrategy.invokeOnPeer(request);

        if (LOG.isInfoEnabled()) {
            // The logging callback is attached to a separate stage, and result itself is returned
            // unchanged.
            result.whenComplete((r, e) -> {
                if (e instanceof NoSuchSessionException) {
                    LOG.info("CLIENTS_SET_SESSION_PROPERTIES_SERVICE_UNKNOWN", controlClient, sessionId);
                }
            });
        }

        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public CompletionStage onRequest(Object controlClient, Object request) {
        // Checks BRIDGE_PERMISSIONS, then casts the request; a request of the wrong type throws
        // ClassCastException before the typed check runs.
        AccessControl.check(BRIDGE_PERMISSIONS);
        return onRequest(controlClient, (SetSessionPropertiesRequest) request);
    }
}
