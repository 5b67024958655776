/*
 * Keeps the authentication handler list and the current system authentication handler for the
 * security configuration. setAuthenticationHandlers checks the lock, then sorts each handler into
 * the control, system or server kind. It rejects null keys, duplicates and unknown types, and
 * stores nothing until the whole list passes. Both fields are volatile and are only ever replaced,
 * so the getters return the stored references directly.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.SystemAuthenticationHandlerConfig;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of SecurityConfig.
 *
 */
public final class SecurityConfigImpl
    extends ConfigImpl
    implements SecurityConfig, AuthenticationManagerConfiguration {

    /**
     * Empty until a list is set; this class replaces the whole list and never edits it in place.
     */
    private volatile List<AuthenticationHandlerConfig> authenticationHandlers =
        Collections.emptyList();

    /**
     * Default system handler, replaced only when a set list contains one; a later list without a
     * system handler keeps the earlier one.
     */
    private volatile SystemAuthenticationHandlerConfig systemAuthenticationHandler =
        new SystemAuthenticationHandlerConfigImpl();

    @Override
    public void setAuthenticationHandlers(
        List<? extends AuthenticationHandlerConfig> handlers)
        throws ConfigException {
        failIfLocked();
        // Built apart from the stored list, so a ConfigException partway through leaves the
        // current configuration unchanged.
        List<AuthenticationHandlerConfig> newList = new ArrayList<>(handlers.size());
        SystemAuthenticationHandlerConfig systemAuthentication = null;
        // Control handlers must be unique by handler name and server handlers by class name; for
        // example, two server handlers with class "A" fail when the second is added.
        Set<String> controlHandlerNames = new HashSet<>();
        Set<String> serverHandlerNames = new HashSet<>();
        for (AuthenticationHandlerConfig handler : handlers) {
            // The instanceof checks run in this order, so a handler that implements several of
            // these interfaces is treated as the first kind it matches.
            if (handler instanceof ControlAuthenticationHandlerConfig) {
                String handlerName =
                    ((ControlAuthenticationHandlerConfig) handler).getHandlerName();
                if (handlerName == null) {
                    throw new ConfigException(
                        "Control authentication handler name is null");
                }
                if (!controlHandlerNames.add(handlerName)) {
                    throw new ConfigException(
                        "Multiple control authentication handlers for name '" +
                        handlerName +
                        "'");
                }
            }
            else if (handler instanceof SystemAuthenticationHandlerConfig) {
                // At most one system handler is allowed per list.
                if (systemAuthentication != null) {
                    throw new ConfigException(
                        "Duplicate system authentication handler");
                }
                else {
                    systemAuthentication =
                        (SystemAuthenticationHandlerConfig) handler;
                    if (systemAuthentication.getHashScheme() == null) {
                        throw new ConfigException(
                            "Hash scheme not specified for system authentication handler");
                    }
                }
            }
            else if (handler instanceof ServerAuthenticationHandlerConfig) {
                String className =
                    ((ServerAuthenticationHandlerConfig) handler).getClassName();
                if (className == null) {
                    throw new ConfigException(
                        "Server authentication handler class name is null");
                }
                if (!serverHandlerNames.add(className)) {
                    throw new ConfigException(
                        "Multiple server authentication handlers for class '" +
                        className +
                        "'");
                }
            }
            else {
                // Any other AuthenticationHandlerConfig type fails the whole call.
                throw new ConfigException(
                    "Authentication handler class " +
                    handler.getClass() +
                    " not recognised");
            }
            newList.add(handler);
        }
        // A null here means the list held no system handler, so the earlier one is kept.
        if (systemAuthentication != null) {
            systemAuthenticationHandler = systemAuthentication;
        }
        authenticationHandlers = newList;

    }

    @Override
    public List<AuthenticationHandlerConfig> getAuthenticationHandlers() {
        return authenticationHandlers;
    }

    @Override
    public SystemAuthenticationHandlerConfig getSystemAuthenticationHandler() {
        return systemAuthenticationHandler;
    }

}
