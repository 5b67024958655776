package com.dortaria.diffusion.server.security.persistence.model;

/**
 * A model that commands change.
 *
 * @param <M> the read-only model type
 */
public interface MutableModel<M extends Model> {

    /**
     * @return a read-only copy of the current state
     */
    M toReadOnlyModel();
}
