package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.io.IOException;
import java.io.Reader;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * A store whose model is fixed, given by the usage configuration rather than
 * a file. It refuses updates.
 *
 * @param <M> the model type
 */
@Immutable
public abstract class AbstractUsageStore<M extends Model> implements UpdatableStore<M> {

    private final String storeName;
    private final M model;

    /**
     * Constructor.
     *
     * @param storeName the store name
     * @param model the fixed model
     */
    protected AbstractUsageStore(String storeName, M model) {
        this.storeName = storeName;
        this.model = model;
    }

    @Override
    public final Model.ModelType getModelType() {
        return model.getType();
    }

    @Override
    public final void start() {
        // The model is fixed, so there is no file to load.
    }

    @Override
    public final void stop() {
        // Nothing was started.
    }

    @Override
    public final void addModelListener(StoreListener<M> listener) {
        listener.onInitialModel(model);
    }

    @Override
    public final void removeModelListener(StoreListener<M> listener) {
        // Listeners are only given the initial model and are not kept.
    }

    @Override
    public final M getModel() {
        return model;
    }

    @Override
    public final String update(String script) throws UpdateStoreException {
        throw new UpdateStoreException(storeName + " store cannot be updated", new IllegalStateException());
    }

    @Override
    public final void compact(UnaryOperator<Appendable> tap) {
        // The model is fixed, so there is no history to compact.
    }

    @Override
    public final M parseModel(Reader script) throws IOException, UpdateStoreException {
        throw new UpdateStoreException(storeName + " store cannot parse models", new IllegalStateException());
    }

    @Override
    public final void replace(M newModel) {
        throw new IllegalStateException(storeName + " store cannot be replaced");
    }

    @Override
    public final String toString() {
        return storeName + " Store";
    }
}
