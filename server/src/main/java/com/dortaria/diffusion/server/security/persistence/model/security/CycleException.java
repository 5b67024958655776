package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a change to role inclusions would make a role include itself.
 */
public final class CycleException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param role the role whose inclusions would form a cycle
     */
    public CycleException(String role) {
        super("Role '" + role + "' would include itself");
    }
}
