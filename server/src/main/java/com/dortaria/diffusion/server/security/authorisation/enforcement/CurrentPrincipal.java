package com.dortaria.diffusion.server.security.authorisation.enforcement;

import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Helper class to track the current thread's authentication context.
 */
public final class CurrentPrincipal {
    /**
     * One slot per thread. Null means nothing was set, which currentPrincipal reports as
     * NO_AUTHENTICATED_PRINCIPAL.
     */
    private static final FastThreadLocal<AuthenticatedPrincipal> THREAD_PRINCIPAL = new FastThreadLocal<>();

    /**
     * Return the {@link AuthenticatedPrincipal} associated with the current thread.
     *
     * <p>If no principal is associated with the current thread the result is
     * {@link AuthenticatedPrincipalImpl#NO_AUTHENTICATED_PRINCIPAL}.
     */
    public static AuthenticatedPrincipal currentPrincipal() {
        AuthenticatedPrincipal result = THREAD_PRINCIPAL.get();
        return result == null ? AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL : result;
    }

    /**
     * Hide ctor for static-only class.
     */
    private CurrentPrincipal() {
    }

    /**
     * Temporarily set the {@link #currentPrincipal()} of the current thread.
     */
    public static RestoreAuthentication withAuthenticatedPrincipal(AuthenticatedPrincipal principal) {
        // getAndSet captures the previous value, so the returned closer restores exactly the state
        // seen on entry.
        final AuthenticatedPrincipal old = threadPrincipal().getAndSet(principal);
        if (old == null) {
            // Nothing was set before, so the entry is removed rather than set to null.
            return threadPrincipal()::remove;
        } else if (old == principal) {
            // avoid unnecessarily modifying the thread local.
            return () -> {};
        } else {
            // Nested uses must be closed in reverse order of creation. Otherwise an outer closer
            // runs first and an inner one then reinstates a stale principal.
            return () -> threadPrincipal().set(old);
        }
    }

    /**
     * Temporarily remove the {@link #currentPrincipal()} of the current thread.
     */
    public static RestoreAuthentication withNoAuthenticatedPrincipal() {
        // AuthorisationImpl treats this sentinel as internal, so code run under it passes every
        // check.
        return withAuthenticatedPrincipal(AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL);
    }

    /**
     * Returns the {@link FastThreadLocal} used to record the thread-local authenticated principal.
     *
     * @return Returned storage may be manipulated by using {@link FastThreadLocal#get()},
     * {@link FastThreadLocal#set(Object)} or {@link FastThreadLocal#remove()} to clear it.
     */
    @SuppressFBWarnings(value = "MS_EXPOSE_REP")
    public static FastThreadLocal<AuthenticatedPrincipal> threadPrincipal() {
        return THREAD_PRINCIPAL;
    }

    /**
     * close() declares no checked exception, so this fits try-with-resources without a catch
     * block.
     */
    @FunctionalInterface
    public interface RestoreAuthentication extends AutoCloseable {
        /**
         * Restore the original {@link CurrentPrincipal#currentPrincipal()} on the current thread.
         */
        @Override
        void close();
    }
}
