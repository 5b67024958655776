/*
 * Wraps another Authorisation so that each query is answered by the delegate and, depending on the
 * logger level, described in a log line before the unchanged result is returned. create decides
 * once whether to wrap: if debug logging is off at that moment, the delegate itself is handed
 * back, so nothing is logged through that reference even if debug is enabled later. The access
 * checks log at debug level, filtered by isInteresting. The permission-set queries log at trace
 * level.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;

import java.util.Collection;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs debug-level calls to the supplied delegate.
 */
@ThreadSafe
public final class LoggingAuthorisation implements Authorisation {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingAuthorisation.class);
    private final Authorisation delegate;

    /**
     * Decorate the supplied delegate with a new decorator. If debug logging is
     * off when this is called the original <tt>delegate</tt> is returned.
     *
     * @param delegate delegate to decorate
     * @return the decorator, or the delegate
     */
    public static Authorisation create(Authorisation delegate) {
        if (LOG.isDebugEnabled()) {
            return new LoggingAuthorisation(delegate);
        } else {
            return delegate;
        }
    }

    private LoggingAuthorisation(Authorisation delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasGlobalAccess(
            final AuthenticatedPrincipal caller,
            ImmutableEnumSet<GlobalPermission> requiredPermissions) {
        final boolean result = delegate.hasGlobalAccess(caller, requiredPermissions);
        // The level is checked again because it can be lowered after create has wrapped the
        // delegate. isInteresting runs first since it is cheap and drops routine grants.
        if (isInteresting(result, caller, requiredPermissions) && LOG.isDebugEnabled()) {
            LOG.debug("{} {} access to permissions {}",
                describeCaller(caller),
                describeResult(result),
                requiredPermissions);
        }
        return result;
    }

    @Override
    public boolean hasPathAccess(final AuthenticatedPrincipal caller,
            ImmutableEnumSet<PathPermission> requiredPermissions, final String path) {
        final boolean result = delegate.hasPathAccess(caller, requiredPermissions, path);
        if (isInteresting(result, caller, requiredPermissions) && LOG.isDebugEnabled()) {
            LOG.debug("{} {} access to {} for '{}'",
                    describeCaller(caller),
                    describeResult(result),
                    requiredPermissions,
                    path);
        }
        return result;
    }

    @Override
    public ImmutableEnumSet<PathPermission> pathPermissions(final AuthenticatedPrincipal caller, final String path) {
        ImmutableEnumSet<PathPermission> ret = delegate.pathPermissions(caller, path);
        // Trace is a separate level from debug, so a wrapper built with debug on logs these
        // queries only when trace is also enabled.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Calling principal {} has permissions {} on path {}.", caller.getPrincipal(), ret, path);
        }
        return ret;
    }

    @Override
    public ImmutableEnumSet<GlobalPermission> globalPermissions(final AuthenticatedPrincipal caller) {
        ImmutableEnumSet<GlobalPermission> ret = delegate.globalPermissions(caller);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Calling principal {} has global permissions {}.", caller.getPrincipal(), ret);
        }
        return ret;
    }

    /**
     * Denials are always logged. Because && binds tighter than ||, a grant is logged only when the
     * caller is not the NO_AUTHENTICATED_PRINCIPAL sentinel and at least one permission was
     * required. A grant to the sentinel, or a grant of an empty set, is therefore not logged.
     */
    private static boolean isInteresting(
        boolean result,
        final AuthenticatedPrincipal caller,
        Collection<? extends Permission> required) {
        return !result || caller != AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL && !required.isEmpty();
    }

    private static String describeResult(boolean result) {
        return result ? "granted" : "denied";
    }

    private static String describeCaller(AuthenticatedPrincipal caller) {
        final String principalName = caller.getPrincipal();
        final StringBuilder result = new StringBuilder(64);
        // An empty principal name marks an anonymous session, so the caller object itself is
        // appended to tell such sessions apart. A named principal shows only its name, as in
        // "<admin> with assigned roles ...".
        if (principalName.equals("")) {
            // anonymous principal
            result.append("<anonymous session [").append(caller).append("]>");
        } else {
            result.append('<').append(principalName).append('>');
        }
        result.append(" with assigned roles ");
        result.append(caller.getAssignedRoles());
        return result.toString();
    }

}
