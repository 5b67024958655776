package com.dortaria.diffusion.server.security.persistence.model;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a model entry is added with a key that already exists.
 */
public final class DuplicateKeyException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param keyType the kind of key, for example "principal"
     * @param key the duplicate key
     */
    public DuplicateKeyException(String keyType, String key) {
        super("Duplicate " + keyType + " '" + key + "'");
    }
}
