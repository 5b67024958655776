package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.IOException;
import java.io.Reader;
import java.util.function.UnaryOperator;

/**
 * A store of a model that update scripts change.
 *
 * @param <M> the model type
 */
public interface UpdatableStore<M extends Model> extends Startable {

    /**
     * @return the kind of model
     */
    Model.ModelType getModelType();

    /**
     * Loads the model; the container calls it at server start.
     */
    @Override
    void start();

    /**
     * Stops the store.
     */
    @Override
    void stop();

    /**
     * @param listener told of the models of the store
     */
    void addModelListener(StoreListener<M> listener);

    /**
     * @param listener a listener to remove
     */
    void removeModelListener(StoreListener<M> listener);

    /**
     * @return the current model
     */
    M getModel();

    /**
     * Applies and stores an update script.
     *
     * @param script the script
     * @return the script as normalised commands
     * @throws UpdateStoreException if the script is rejected or cannot be stored
     */
    String update(String script) throws UpdateStoreException;

    /**
     * Rewrites the store file from the model.
     *
     * @param tap applied to the output
     */
    void compact(UnaryOperator<Appendable> tap);

    /**
     * Rewrites the store file from the model.
     */
    default void compact() {
        compact(UnaryOperator.identity());
    }

    /**
     * @param script a complete script
     * @return the model the script builds
     * @throws IOException if the script cannot be read
     * @throws UpdateStoreException if the script is invalid
     */
    M parseModel(Reader script) throws IOException, UpdateStoreException;

    /**
     * @param model a model to replace the current one
     */
    void replace(M model);
}
