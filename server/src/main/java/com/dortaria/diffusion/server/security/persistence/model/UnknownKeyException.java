package com.dortaria.diffusion.server.security.persistence.model;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a model entry is referred to by a key that does not exist.
 */
public final class UnknownKeyException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param keyType the kind of key, for example "principal"
     * @param key the unknown key
     */
    public UnknownKeyException(String keyType, String key) {
        super("Unknown " + keyType + " '" + key + "'");
    }
}
