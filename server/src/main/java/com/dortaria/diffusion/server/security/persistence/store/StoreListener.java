package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.server.security.persistence.model.Model;

/**
 * Told of the models of a store.
 *
 * @param <M> the model type
 */
public interface StoreListener<M extends Model> {

    /**
     * @param model the model when the listener is added or the store starts
     */
    void onInitialModel(M model);

    /**
     * @param oldModel the replaced model
     * @param newModel the new model
     */
    void onModelReplaced(M oldModel, M newModel);

    /**
     * @param oldModel the model before the update
     * @param newModel the model after the update
     * @param script the commands of the update
     */
    void onModelUpdate(M oldModel, M newModel, CommandScript script);
}
