package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.CommandScript;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Set;

/**
 * Provides indexes by which we can query what access the current caller has.
 */
public interface PermissionIndexes {
    /**
     * AuthorisationImpl fetches the indexes on every check, so a replacement takes effect at the
     * next check.
     */
    GlobalPermissionIndex getGlobalPermissionIndex();
    PathPermissionIndex getPathPermissionIndex();

    /**
     * Register a listener to be notified on permission index changes.
     */
    void addListener(Listener listener);

    @FunctionalInterface
    interface GlobalPermissionIndex {
        ImmutableEnumSet<GlobalPermission> get(String role);
    }

    interface PathPermissionIndex {
        /**
         * Must not return null, because AuthorisationImpl calls asLong on the result. The path it
         * receives has already been canonicalised.
         */
        ImmutableEnumSet<PathPermission> get(String role, String path);

        /**
         * Fetches with an additional set of paths to be ignored when determining permissions.
         * For example: consider permissions like:
         *  <code>
         *      path:* -> READ
         *      path:A/* -> WRITE
         *  </code>
         * And we request matches with an exclude path set <code>{"A/B"}</code>
         * then the corresponding excluded permissions will be:
         *  <code>
         *      path:* -> READ
         *  </code>
         * because the WRITE permission path has been excluded.
         *
         * Note: the exclude paths are used to exclude WHOLE topic paths, they do NOT act
         * as prefixes. eg, if you exclude paths <code>A/B/C</code>, then permissions for path
         * <code>A/B</code> are not changed.
         */
        Pair<ImmutableEnumSet<PathPermission>, Set<String>> getWithExcludedPaths(String role, String path);

        /**
         * @param role a role
         * @param selector a selector
         * @return the permissions the role holds on every path the selector selects
         */
        ImmutableEnumSet<PathPermission> select(String role, InternalTopicSelector selector);
    }

    interface Listener {
        /**
         * Receives both old and new model and indexes, so a listener can compare state before and
         * after the change.
         */
        void onPermissionsChanged(
                CommandScript command,
                SecurityModel oldModel,
                PermissionIndexesImpl.Indexes oldIndexes,
                SecurityModel newModel,
                PermissionIndexesImpl.Indexes newIndexes);

        /**
         * A replacement has no command script, so the new model is passed in the command position.
         * Override this to tell a replacement apart from a change.
         */
        default void onPermissionsReplaced(
                SecurityModel oldModel,
                PermissionIndexesImpl.Indexes oldIndexes,
                SecurityModel newModel,
                PermissionIndexesImpl.Indexes newIndexes) {
            // the new model serves as the command that replaced the permissions
            onPermissionsChanged(newModel, oldModel, oldIndexes, newModel, newIndexes);
        }
    }
}
