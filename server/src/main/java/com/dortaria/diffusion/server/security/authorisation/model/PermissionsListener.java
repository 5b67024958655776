package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.topics.collections.PathFilter;

import java.util.Set;

/**
 * Told which sessions and paths a change to the security model affects.
 */
public interface PermissionsListener {

    /**
     * @param roles the roles whose read permission changed
     * @param paths the paths where it changed
     */
    void onReadTopicPermissionsChanged(Set<String> roles, PathFilter paths);

    /**
     * @param paths the paths whose isolation changed
     */
    void onIsolatedPathsChanged(PathFilter paths);
}
