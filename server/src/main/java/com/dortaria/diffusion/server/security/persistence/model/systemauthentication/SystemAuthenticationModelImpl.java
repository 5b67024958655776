/*
 * Holds the principals, the anonymous-session policy and the trusted client property validators as
 * an immutable value. The constructor copies its inputs, so later changes to the caller's
 * collections do not show through. serialise writes the model back as the command text that
 * rebuilds it, in a fixed order: an add principal command for each principal, then one anonymous
 * connections command, then a trust command for each set or regex validator. addPrincipalCommand
 * is public and static so command processors can produce the same text for a single principal.
 * equals and hashCode compare all four fields.
 */
package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import static com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter.list;
import static com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter.quote;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An immutable system authentication model. It serialises as the commands
 * that rebuild it, with passwords as hashes.
 */
@Immutable
public final class SystemAuthenticationModelImpl implements SystemAuthenticationModel {

    /**
     * Iterated by serialise and toString, so its order decides the order in which principal
     * commands are written.
     */
    private final Map<String, Principal> principals;
    private final SystemAuthenticationControl.AnonymousConnectionAction anonymousAction;
    private final Set<String> anonymousRoles;
    private final PropertyValidation propertyValidation;

    /**
     * Constructor.
     *
     * @param principals the principals by name; copied
     * @param anonymousAction what is done with anonymous sessions
     * @param anonymousRoles the roles of allowed anonymous sessions
     * @param propertyValidation the properties clients may propose; copied
     */
    public SystemAuthenticationModelImpl(
        Map<String, Principal> principals,
        SystemAuthenticationControl.AnonymousConnectionAction anonymousAction,
        Set<String> anonymousRoles,
        PropertyValidationImpl propertyValidation) {
        // Copying into a LinkedHashMap keeps the iteration order of the caller's map, and the
        // unmodifiable wrapper stops getPrincipals callers from changing the model.
        this.principals = Collections.unmodifiableMap(new LinkedHashMap<>(principals));
        this.anonymousAction = anonymousAction;
        this.anonymousRoles = ImmutableSet.from(anonymousRoles);
        // The validators are copied into a HashMap, whose iteration order is not fixed, so
        // serialise may write the trust commands in any order.
        this.propertyValidation = new PropertyValidationImpl(new HashMap<>(propertyValidation.getValidators()));
    }

    @Override
    public ModelType getType() {
        return ModelType.SYSTEM_AUTHENTICATION;
    }

    @Override
    public Map<String, Principal> getPrincipals() {
        return principals;
    }

    @Override
    public SystemAuthenticationControl.AnonymousConnectionAction getAnonymousAction() {
        return anonymousAction;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return anonymousRoles;
    }

    @Override
    public PropertyValidation getPropertyValidation() {
        return propertyValidation;
    }

    @Override
    public void serialise(CommandWriter writer) {
        // Principals are written first, one command each, each ending in a newline so the commands
        // can simply be concatenated.
        for (Principal principal : principals.values()) {
            writer.write(addPrincipalCommand(principal));
        }
        // Only ALLOW and DENY are matched by name; any other action writes the abstain command.
        switch (anonymousAction) {
        case ALLOW:
            // The role list is written only for ALLOW, because only allowed anonymous sessions are
            // given roles.
            writer.write("allow anonymous connections " + list(anonymousRoles) + "\n");
            break;
        case DENY:
            writer.write("deny anonymous connections\n");
            break;
        default:
            writer.write("abstain anonymous connections\n");
            break;
        }
        // A validator that is neither a SetValidator nor a RegexValidator writes no command.
        propertyValidation.getValidators().forEach((key, validator) -> {
            if (validator instanceof PropertyValidation.Validator.SetValidator) {
                writer.write("trust client proposed property " + quote(key) + " in " +
                    list(((PropertyValidation.Validator.SetValidator) validator).getSet()) + "\n");
            }
            else if (validator instanceof PropertyValidation.Validator.RegexValidator) {
                // The regex is quoted like a name rather than written as a list, matching the form
                // of the matches command.
                writer.write("trust client proposed property " + quote(key) + " matches " +
                    quote(((PropertyValidation.Validator.RegexValidator) validator).getRegex()) + "\n");
            }
        });
    }

    /**
     * @param principal a principal
     * @return the command that adds it with its password hash
     */
    public static String addPrincipalCommand(Principal principal) {
        // Built from the stored hash string and never from a clear password, so the keyword is
        // encrypted. The " locked by" clause is added only when getLockingPrincipal is present.
        // With no locking principal, the command ends right after the role list and the newline.
        return "add principal " + quote(principal.getName()) +
            " encrypted " + quote(principal.getPasswordHash().asString()) +
            " " + list(principal.getRoles()) +
            principal.getLockingPrincipal().map(l -> " locked by " + quote(l)).orElse("") + "\n";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SystemAuthenticationModelImpl)) {
            return false;
        }
        final SystemAuthenticationModelImpl other = (SystemAuthenticationModelImpl) o;
        // The action is an enum, so comparing it by identity is enough.
        return principals.equals(other.principals) &&
            anonymousAction == other.anonymousAction &&
            anonymousRoles.equals(other.anonymousRoles) &&
            propertyValidation.equals(other.propertyValidation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principals, anonymousAction, anonymousRoles, propertyValidation);
    }

    @Override
    public String toString() {
        return "SystemAuthenticationModel[" + principals.values() + ", anonymous " + anonymousAction +
            anonymousRoles + ", " + propertyValidation + "]";
    }
}
