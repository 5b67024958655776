/*
 * Builds the AuthenticationManager from configuration, as a container provider. With no configured
 * handlers it returns a manager that allows every session with an empty principal and the default
 * roles for it. Otherwise each handler config becomes one authenticator in configuration order:
 * server configs are instantiated by class name and wrapped in ServerAuthenticatorBulkhead,
 * control configs come from the client authenticator factory and any other config from the system
 * authenticator factory. A configuration made only of control handlers is rejected by throwing
 * InstantiateInstanceException.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Authentication Manager Provider.
 */
@Immutable
public final class AuthenticationManagerProvider extends ProviderAdapter {

    /**
     * Also used by the nested manager that handles the no-handler case.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(AuthenticationManagerProvider.class);


    /**
     * Create AuthenticationManager based on config.
     *
     */
    public AuthenticationManager provide(
            ApplicationContainer securityHandlerContainer,
            AuthenticationManagerConfiguration configuration,
            ClientAuthenticatorFactory controlAuthenticatorFactory,
            SystemAuthenticatorFactory systemAuthenticatorFactory,
            DefaultRoles defaultRoles) throws InstantiateInstanceException {
        List<AuthenticationHandlerConfig> handlerConfigs = configuration.getAuthenticationHandlers();
        // No handlers means no chain at all: a warning is logged and every session is allowed
        // anonymously instead.
        if (handlerConfigs.isEmpty()) {
            LOG.warn("SECURITY_AUTHENTICATION_NO_HANDLERS");
            return new NullAuthenticationManager(defaultRoles);
        }
        List<Authenticator> authenticators = new ArrayList<>(handlerConfigs.size());
        // Stays true only while every config seen is a control handler; any server or other config
        // clears it.
        boolean onlyControl = true;
        for (AuthenticationHandlerConfig config : handlerConfigs) {
            Authenticator authenticator;
            if (config instanceof ServerAuthenticationHandlerConfig) {
                authenticator = createServerAuthenticator(
                    (ServerAuthenticationHandlerConfig) config,
                    securityHandlerContainer);
                onlyControl = false;
            } else if (config instanceof ControlAuthenticationHandlerConfig) {
                ControlAuthenticationHandlerConfig controlConfig =
                    (ControlAuthenticationHandlerConfig) config;
                authenticator = controlAuthenticatorFactory.createAuthenticator(
                    controlConfig.getHandlerName());
            } else {
                // Any config that is neither server nor control, including unrecognised subtypes,
                // gets a system authenticator.
                authenticator = systemAuthenticatorFactory.newAuthenticator();
                onlyControl = false;
            }

            authenticators.add(authenticator);
        }
        // A chain of control handlers alone is refused; the same translated message is logged and
        // used as the exception text.
        if (onlyControl) {
            I18nLogger.Translation translation = I18nUtils.formatMessage("SECURITY_AUTHENTICATION_ONLY_CONTROL_HANDLERS");
            LOG.error(translation);
            throw new InstantiateInstanceException(translation.getText());
        }
        return new AuthenticationManagerImpl(authenticators);
    }

    /**
     * Failures to instantiate are logged with the class name and rethrown, so provide fails rather
     * than building a partial chain.
     */
    private static Authenticator createServerAuthenticator(
        ServerAuthenticationHandlerConfig config,
        ApplicationContainer securityHandlerContainer) throws InstantiateInstanceException {
        String className = config.getClassName();
        try {
            // Wrapping makes the entry a ServerAuthenticator, which lets AuthenticationManagerImpl
            // accept the extra fixed properties from it.
            return new ServerAuthenticatorBulkhead(
                securityHandlerContainer.instantiate(
                    Authenticator.class,
                    className));
        } catch (InstantiateInstanceException ex) {
            LOG.error(
                "SECURITY_AUTHENTICATION_HANDLER_CREATION_EXCEPTION",
                className,
                ex);
            throw ex;
        }
    }

    @Immutable
    private static final class NullAuthenticationManager implements AuthenticationManager {

        private final DefaultRoles defaultRoles;

        NullAuthenticationManager(DefaultRoles defaultRoles) {
            this.defaultRoles = defaultRoles;
        }

        @Override
        public void authenticate(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties,
            Callback callback) {
            callback.allow(anonymousProperties(principal));
        }

        @Override
        public void clientAuthenticate(
            String handlerName,
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties,
            ClientAuthenticator.ClientCallback callback) {
            callback.allow(anonymousProperties(principal));
        }

        @Override
        public String toString() {
            return "Authentication Manager (default)";
        }

        /**
         * The supplied principal is discarded, with a debug log when non-empty; a new map is built
         * each call with an empty principal and roles for the empty principal, serialised by
         * PropertyUtils.setToString.
         */
        private Map<String, String> anonymousProperties(String principal) {
            if (!"".equals(principal)) {
                LOG.debug("no configured authentication handler - ignoring supplied principal '{}'", principal);
            }
            Map<String, String> properties = new HashMap<>();
            properties.put("$Principal", "");
            properties.put("$Roles", PropertyUtils.setToString(defaultRoles.forPrincipal("")));
            return properties;
        }
    }
}
