package com.dortaria.diffusion.server.security.authorisation.enforcement;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.authorisation.model.NoAuthorisation;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

/**
 * Helpers to check the current security context has access.
 */
@ThreadSafe
public final class AccessControl {
    /**
     * Every check in this class goes to whatever source is set here. Until injectAuthorisation is
     * called, NoAuthorisation grants every request.
     */
    private static Authorisation authorisation = new NoAuthorisation();

    /**
     * Checks whether the current security context has global access.
     *
     * @param permissions the required global permissions
     *
     * @throws AccessDeniedException if the current security context does
     * not have the required global permissions.
     */

    public static void check(ImmutableEnumSet<GlobalPermission> permissions)  {
        // A thread with no principal set is checked as NO_AUTHENTICATED_PRINCIPAL, which
        // AuthorisationImpl treats as internal and always grants.
        if (!authorisation.hasGlobalAccess(CurrentPrincipal.currentPrincipal(), permissions)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Checks whether the current security context has the required permission on the path.
     *
     * @param permissions the required path permissions
     * @param path the path to check.
     *
     * @throws com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException if the
     * current security context does not have the required path permissions.
     */
    public static void check(ImmutableEnumSet<PathPermission> permissions, String path) {
        if (!authorisation.hasPathAccess(CurrentPrincipal.currentPrincipal(), permissions, path)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Checks whether the current security context has the required permission on the path.
     *
     * @param permissions the required path permissions
     * @param topic the path to check.
     *
     * @throws com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException if the
     * current security context does not have the required path permissions.
     */
    public static void check(ImmutableEnumSet<PathPermission> permissions, PathBinding topic) {
        // The binding is reduced to its path, so a null topic fails with NullPointerException
        // before any check runs.
        check(permissions, topic.getPath());
    }




    /**
     * Checks whether the current security context has the required permission on the path unless the
     * provided predicate is hit.
     *
     * @param permissions the required path permissions
     * @param path the path to check.
     * @param unless Checked against the current security context. If the predicate is hit that context is considered
     * to have access.
     *
     * @throws com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException if the
     * current security context does not have the required path permissions.
     */
    public static void check(ImmutableEnumSet<PathPermission> permissions, String path,
        Predicate<AuthenticatedPrincipal> unless) {
        // One principal is read and used for both the predicate and the lookup, so both judge the
        // same context.
        final AuthenticatedPrincipal principal = CurrentPrincipal.currentPrincipal();
        // The predicate is tested first. When it matches, the authorisation lookup is skipped
        // entirely and access is granted.
        if (!unless.test(principal) && !authorisation.hasPathAccess(principal, permissions, path)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Checks whether the current security context has the required permission on the path unless the
     * provided predicate is hit.
     *
     * @param permissions the required path permissions
     * @param topic the path to check.
     * @param unless Checked against the current security context. If the predicate is hit that context is considered
     * to have access.
     *
     * @throws com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException if the
     * current security context does not have the required path permissions.
     */
    public static void check(ImmutableEnumSet<PathPermission> permissions, PathBinding topic,
        Predicate<AuthenticatedPrincipal> unless
        ) {
        check(permissions, topic.getPath(), unless);
    }

    /**
     * Checks whether the current security context has the required permission on every path the
     * selector selects.
     *
     * @param permissions the required path permissions
     * @param selector the selector
     *
     * @throws com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException if the
     * current security context does not have the required path permissions.
     */
    public static void check(ImmutableEnumSet<PathPermission> permissions, InternalTopicSelector selector) {
        if (!authorisation.hasSelectorAccess(CurrentPrincipal.currentPrincipal(), permissions, selector)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Injects the current authorisation source.
     *
     * @param newAuthorisation the new authorisation
     */
    public static void injectAuthorisation(Authorisation newAuthorisation) {
        // Replaces the source for all later checks on every thread. A null argument would make
        // each later check throw NullPointerException.
        authorisation = newAuthorisation;
    }

    /**
     * Static helpers only; never instantiated.
     */
    private AccessControl() {

    }
}
