package com.dortaria.diffusion.server.security.persistence.model;

import com.dortaria.diffusion.server.security.persistence.store.CommandScript;

/**
 * A read-only model held by a store. It serialises itself as the commands
 * that rebuild it.
 */
public interface Model extends CommandScript {

    /**
     * The kinds of model.
     */
    enum ModelType {
        /** The security model: roles and permissions. */
        SECURITY,
        /** The system authentication model: principals. */
        SYSTEM_AUTHENTICATION
    }

    /**
     * @return the kind of model
     */
    ModelType getType();
}
