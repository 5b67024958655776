package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

/**
 * Checks whether principals may act on topic paths.
 */
public interface TopicAuthorizationServices {

    /**
     * @param principal the principal
     * @param path the topic path
     * @param permissions the permissions needed
     * @return true if the principal owns the topic at the path, or has all the permissions for
     *         the path
     */
    boolean isOwnerOrHasPermissions(
        AuthenticatedPrincipal principal,
        String path,
        ImmutableEnumSet<PathPermission> permissions);
}
