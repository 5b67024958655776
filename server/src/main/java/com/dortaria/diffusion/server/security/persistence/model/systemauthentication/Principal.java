package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;

import java.util.Optional;
import java.util.Set;

/**
 * A principal of the system authentication store.
 */
public interface Principal {

    /** @return the name */
    String getName();

    /** @return the password hash */
    PasswordHash getPasswordHash();

    /** @return the roles */
    Set<String> getRoles();

    /** @return the principal that alone may change this one, if any */
    Optional<String> getLockingPrincipal();
}
