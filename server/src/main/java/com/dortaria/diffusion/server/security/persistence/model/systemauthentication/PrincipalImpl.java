package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An immutable principal.
 */
@Immutable
public final class PrincipalImpl implements Principal {

    private final String name;
    private final PasswordHash passwordHash;
    private final Set<String> roles;
    private final String lockingPrincipal;

    /**
     * Constructor.
     *
     * @param name the name
     * @param passwordHash the password hash
     * @param roles the roles
     * @param lockingPrincipal the principal that alone may change this one, or {@code null}
     */
    public PrincipalImpl(String name, PasswordHash passwordHash, Set<String> roles, String lockingPrincipal) {
        this.name = Objects.requireNonNull(name);
        this.passwordHash = Objects.requireNonNull(passwordHash);
        this.roles = ImmutableSet.from(roles);
        this.lockingPrincipal = lockingPrincipal;
    }

    /**
     * Constructor of a principal that is not locked.
     *
     * @param name the name
     * @param passwordHash the password hash
     * @param roles the roles
     */
    public PrincipalImpl(String name, PasswordHash passwordHash, Set<String> roles) {
        this(name, passwordHash, roles, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PasswordHash getPasswordHash() {
        return passwordHash;
    }

    @Override
    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public Optional<String> getLockingPrincipal() {
        return Optional.ofNullable(lockingPrincipal);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrincipalImpl)) {
            return false;
        }
        final PrincipalImpl other = (PrincipalImpl) o;
        return name.equals(other.name) &&
            passwordHash.asString().equals(other.passwordHash.asString()) &&
            roles.equals(other.roles) &&
            Objects.equals(lockingPrincipal, other.lockingPrincipal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, passwordHash.asString(), roles, lockingPrincipal);
    }

    @Override
    public String toString() {
        return name + roles + (lockingPrincipal == null ? "" : " locked by " + lockingPrincipal);
    }
}
