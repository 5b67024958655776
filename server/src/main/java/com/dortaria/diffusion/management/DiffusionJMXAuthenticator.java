/*
 * Turns a JMX client's connect credentials into a Subject by passing the username and password to
 * the AuthenticationManager and blocking until its callback answers. The principal name and roles
 * from an allowed result become the Subject's principal and public credentials, and a denial ends
 * in a SecurityException.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Called by the {@link javax.management.remote.JMXConnectorServer} when a client calls
 * {@link javax.management.remote.JMXConnector#connect(Map)}.
 */
@Immutable
final class DiffusionJMXAuthenticator implements JMXAuthenticator {

    private static final Logger LOG = I18nLogger.getLogger(DiffusionJMXAuthenticator.class);

    private final AuthenticationManager authentication;

    DiffusionJMXAuthenticator(AuthenticationManager authentication) {
        this.authentication = authentication;
    }

    @Override
    public Subject authenticate(Object credentials) {
        // instanceof is false for null, so null credentials are rejected here too.
        if ( !(credentials instanceof String[])) {
            throw new SecurityException();
        }

        final String[] stringCredentials = (String[]) credentials;
        // Only the two-element form, username then password, is accepted.
        if (stringCredentials.length != 2) {
            throw new SecurityException();
        }
        final String username = stringCredentials[0];
        final String password = stringCredentials[1];

        // A new callback per call keeps concurrent connections from sharing a result.
        final CallbackFuture callback = new CallbackFuture();
        authentication.authenticate(
                username,
                CredentialsImpl.createPasswordCredentials(password),
                Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap(),
                callback);

        // Blocks the connecting thread, with no timeout, until allow or deny is called.
        final Map<String, String> result = callback.get();
        // The first argument makes the Subject read-only, and the roles string is split by
        // PropertyUtils.stringToSet into the public credentials.
        return new Subject(
                true,
                Collections.singleton(new JMXPrincipal(result.get("$Principal"))),
                PropertyUtils.stringToSet(result.get("$Roles")),
                Collections.<Object>emptySet());
    }

    private static final class CallbackFuture implements AuthenticationManager.Callback {
        /**
         * A count of one means the first allow or deny releases get.
         */
        private final CountDownLatch latch= new CountDownLatch(1);
        private Map<String, String> result;

        @Override
        public void allow(Map<String, String> attributes) {
           // Writing the result before countDown lets get see it once await returns.
           result = attributes;
           latch.countDown();
        }

        @Override
        public void deny() {
            latch.countDown();
        }

        Map<String, String> get() {
            try {
                latch.await();
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
            // Null means deny was called, or allow passed null attributes.
            if (result == null) {
                LOG.info("MANAGEMENT_JMX_AUTHENTICATOR_BAD_CREDENTIALS");
                throw new SecurityException("JMX Credentials invalid");
            }
            return result;
        }
    }
}
