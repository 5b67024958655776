package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Collection;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@code Authorisation} that wraps another, and logs some
 * of the results.
 */
@ThreadSafe
public final class LoggingAuthorisation implements Authorisation {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingAuthorisation.class);

    /**
     * The other authorisation the results of which will be logged.
     */
    private final Authorisation delegate;

    /**
     * Wraps the {@code delegate} if debugging is on, for logging its results.
     */
    public static Authorisation create(
            Authorisation delegate) {

        // Debug level is checked only once, here. If debug is enabled later, a delegate already
        // returned is never wrapped. If debug is disabled later, the wrapper stays in place but
        // logs nothing.
        if (LOG.isDebugEnabled()) {
            return new LoggingAuthorisation(delegate);
        }

        return delegate;
    }

    /**
     * Wraps the {@code delegate} for logging its results.
     */
    private LoggingAuthorisation(
            Authorisation delegate) {

        this.delegate = delegate;
    }

    @Override
    public boolean hasGlobalAccess(
            AuthenticatedPrincipal caller,
            ImmutableEnumSet<GlobalPermission> requiredPermissions) {

        boolean result =
            delegate.hasGlobalAccess(caller, requiredPermissions);

        // Only denials, and grants of explicit permissions to authenticated callers, are logged.
        // This keeps routine anonymous and empty-permission grants out of the debug log.
        if (isInteresting(
                result, caller, requiredPermissions)) {

            // The level is checked again because debug may have been turned off after this wrapper
            // was created.
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "{} {} access to permissions {}",
                    describeCaller(caller),
                    describeResult(result),
                    requiredPermissions);
            }
        }

        return result;
    }

    @Override
    public boolean hasPathAccess(AuthenticatedPrincipal caller, ImmutableEnumSet<PathPermission> requiredPermissions, String path) {
        boolean result = delegate.hasPathAccess(caller, requiredPermissions, path);
        if (isInteresting(result, caller, requiredPermissions)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "{} {} access to {} for '{}'",
                    describeCaller(caller),
                    describeResult(result),
                    requiredPermissions,
                    path);
            }
        }
        return result;
    }

    @Override
    public boolean hasSelectorAccess(
            AuthenticatedPrincipal caller,
            ImmutableEnumSet<PathPermission> requiredPermissions,
            InternalTopicSelector selector) {
        boolean result = delegate.hasSelectorAccess(caller, requiredPermissions, selector);
        if (isInteresting(result, caller, requiredPermissions)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "{} {} access to {} for '{}'",
                    describeCaller(caller),
                    describeResult(result),
                    requiredPermissions,
                    selector);
            }
        }
        return result;
    }

    @Override
    public ImmutableEnumSet<PathPermission> pathPermissions(AuthenticatedPrincipal caller, String path) {
        ImmutableEnumSet<PathPermission> ret = delegate.pathPermissions(caller, path);
        // Permission queries are logged at trace level for every result, without the isInteresting
        // filter.
        if (LOG.isTraceEnabled()) {
            LOG.trace(
                "Calling principal {} has permissions {} on path {}.",
                caller.getPrincipal(),
                ret,
                path);
        }
        return ret;
    }

    @Override
    public ImmutableEnumSet<GlobalPermission> globalPermissions(AuthenticatedPrincipal caller) {
        ImmutableEnumSet<GlobalPermission> ret = delegate.globalPermissions(caller);

        if (LOG.isTraceEnabled()) {
            LOG.trace(
                "Calling principal {} has global permissions {}.",
                caller.getPrincipal(),
                ret);
        }

        return ret;
    }

    /**
     * Are these interesting results at the debug level?
     *
     * @return {@literal true} if interesting, {@literal false} otherwise
     */
    private static boolean isInteresting(
        boolean result,
        AuthenticatedPrincipal caller,
        Collection<? extends Permission> required) {

        // Failed results are always interesting.
        // Successful results are only interesting for authenticated callers
        // when explicit permissions are specified.
        return !result
            || ((caller != AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL) && !required.isEmpty());
    }

    /**
     * Describes the result as denied or granted.
     *
     * @param result
     *            the result
     * @return "denied" if false; "granted" otherwise
     */
    private static String describeResult(boolean result) {

        return result ? "granted" : "denied";
    }

    /**
     * Describes a calling principal.
     *
     * @param caller
     *            the calling principal
     * @return String description of the calling principal (name, or the
     *         caller itself if anonymous) with its assigned roles
     */
    private static String describeCaller(AuthenticatedPrincipal caller) {

        final String principalName = caller.getPrincipal();

        // An initial capacity of 64 is a starting size only; the builder grows if the name and
        // roles are longer.
        StringBuilder result = new StringBuilder(64);

        // An empty principal name is shown as anonymous, with the caller's own string form in
        // place of a name.
        if ("".equals(principalName)) {
            result.append("<anonymous session [").append(caller).append("]>");
        }
        else {
            result.append('<').append(principalName).append('>');
        }

        result.append(" with assigned roles ");
        result.append(caller.getAssignedRoles());

        return result.toString();
    }

}
