package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The content of the system authentication store, as reported to a client.
 */
@Immutable
public final class SystemAuthenticationConfigurationImpl implements SystemAuthenticationControl.SystemAuthenticationConfiguration {

    private final List<SystemAuthenticationControl.SystemPrincipal> principals;
    private final SystemAuthenticationControl.AnonymousConnectionAction anonymousAction;
    private final Set<String> rolesForAnonymousSessions;
    private final Map<String, SystemAuthenticationControl.SessionPropertyValidation> trustedClientProposedProperties;

    /**
     * Constructor.
     *
     * @param principals the principals
     * @param anonymousAction what is done with anonymous sessions
     * @param rolesForAnonymousSessions the roles of allowed anonymous sessions
     * @param trustedClientProposedProperties the session properties clients may propose
     */
    public SystemAuthenticationConfigurationImpl(List<SystemAuthenticationControl.SystemPrincipal> principals, SystemAuthenticationControl.AnonymousConnectionAction anonymousAction, Set<String> rolesForAnonymousSessions, Map<String, SystemAuthenticationControl.SessionPropertyValidation> trustedClientProposedProperties) {
        this.principals = principals;
        this.anonymousAction = anonymousAction;
        this.rolesForAnonymousSessions = rolesForAnonymousSessions;
        this.trustedClientProposedProperties = trustedClientProposedProperties;
    }

    /**
     * @return the principals
     */
    public List<SystemAuthenticationControl.SystemPrincipal> getPrincipals() {
        return principals;
    }

    /**
     * @return what is done with anonymous sessions
     */
    public SystemAuthenticationControl.AnonymousConnectionAction getAnonymousAction() {
        return anonymousAction;
    }

    /**
     * @return the roles of allowed anonymous sessions
     */
    public Set<String> getRolesForAnonymousSessions() {
        return rolesForAnonymousSessions;
    }

    /**
     * @return the session properties clients may propose
     */
    public Map<String, SystemAuthenticationControl.SessionPropertyValidation> getTrustedClientProposedProperties() {
        return trustedClientProposedProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SystemAuthenticationConfigurationImpl)) {
            return false;
        }
        final SystemAuthenticationConfigurationImpl other = (SystemAuthenticationConfigurationImpl) o;
        return Objects.equals(principals, other.principals) &&
            Objects.equals(anonymousAction, other.anonymousAction) &&
            Objects.equals(rolesForAnonymousSessions, other.rolesForAnonymousSessions) &&
            Objects.equals(trustedClientProposedProperties, other.trustedClientProposedProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principals, anonymousAction, rolesForAnonymousSessions, trustedClientProposedProperties);
    }

    @Override
    public String toString() {
        return "SystemAuthenticationConfigurationImpl[" + principals + ", " + anonymousAction + ", " + rolesForAnonymousSessions + ", " + trustedClientProposedProperties + "]";
    }
}
