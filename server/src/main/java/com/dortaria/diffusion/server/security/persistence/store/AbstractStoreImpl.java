package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.persistence.dsl.CommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.security.persistence.dsl.DSLParser;
import com.dortaria.diffusion.security.persistence.dsl.DSLWriterException;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.model.MutableModel;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.types.ErrorReportImpl;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base implementation of a {@link UpdatableStore}.
 * <p>
 * This implementation is thread safe:
 * <li>Multiple readers can read the model.</li>
 * <li>One writer can modify the model.</li>
 * </p>
 * <p>
 * Provides {@link #start()} so it is suitable only for stores constructed
 * during server start.
 * </p>
 * <p>
 * {@link #stop()} does nothing.
 * </p>
 *
 * @param <M> The model of the store.
 * @param <U> mutable version of the model
 * @param <T> type of the {@link CommandProcessor} for processing add commands
 *  and update scripts
 */
@ThreadSafe
public abstract class AbstractStoreImpl<
    M extends Model,
    U extends MutableModel<M>, T extends CommandProcessor>
    implements UpdatableStore<M> {

    private static final Logger LOG =
        I18nLogger.getLogger(AbstractStoreImpl.class);

    /**
     * The name of the store.
     */
    private final String theStoreName;

    /**
     * The model type.
     */
    private final Model.ModelType modelType;

    /**
     * The file that supports load and store.
     */
    private final StoreFile file;

    /**
     * Factory for create command processor.
     */
    private final Function<U, T> commandProcessorFactory;

    /**
     * Factory for create command processor and command writer.
     */
    private final BiFunction<U, CommandWriter, T>
        commandProcessorWithWriterFactory;

    /**
     * Supplies an empty modifiable model.
     */
    private final Supplier<U> newMutableModel;

    /**
     * Converts a model to a modifiable model.
     */
    private final Function<M, U> modelToMutableModel;

    /**
     * The {@link DSLParser} to use.
     */
    private final DSLParser<T> parser;

    /**
     * Store Listeners.
     */
    private final ListenerSupport<StoreListener<M>> theListeners =
        new COWListListenerSupport<>();

    /**
     * The model.
     */
    @GuardedBy("this")
    private M theModel;

    /**
     * Construct.
     *
     * @param storeName name of the store
     * @param modelType the type of the model
     * @param file the file that supports load and store
     * @param commandProcessorFactory factory for create command processor
     * @param commandProcessorWithWriterFactory factory for create command
     *  processor and command writer.
     * @param newMutableModel Supplies an empty modifiable model.
     * @param modelToMutableModel Converts a model to a modifiable model.
     * @param parser the {@link DSLParser} to use
     */
    protected AbstractStoreImpl(
            String storeName,
            Model.ModelType modelType,
            StoreFile file,
            Function<U, T> commandProcessorFactory,
            BiFunction<U, CommandWriter, T> commandProcessorWithWriterFactory,
            Supplier<U> newMutableModel,
            Function<M, U> modelToMutableModel,
            DSLParser<T> parser) {

        this.theStoreName = storeName;
        this.modelType = modelType;
        this.file = file;
        this.commandProcessorFactory = commandProcessorFactory;
        this.commandProcessorWithWriterFactory =
            commandProcessorWithWriterFactory;
        this.newMutableModel = newMutableModel;
        this.modelToMutableModel = modelToMutableModel;
        this.parser = parser;
    }

    @Override
    public final Model.ModelType getModelType() {
        return modelType;
    }

    @Override
    public final void start() {
        U newModel = newMutableModel.get();
        // The file is read and parsed before taking the lock. A parse error throws StoreException
        // here, before any model is set or any listener is told.
        final Optional<M> fromFile = file.read(r -> parse(r, newModel));
        ListenerSupport<StoreListener<M>> listeners = this.theListeners;
        // The write-back is awaited outside the lock below, so readers can get the model while the
        // file is rewritten.
        Future<?> writeBackToDisk;
        synchronized (this) {
            // An empty result means there was nothing to load. The store then starts from an empty
            // model and the file is not rewritten.
            M model = fromFile.orElseGet(newModel::toReadOnlyModel);
            theModel = model;
            if (fromFile.isPresent()) {
                // the file needs compacting - the write is waited for below
                writeBackToDisk =
                    ForkJoinPool.commonPool()
                        .submit(
                            () -> file.replace(model));
            }
            else {
                // the file does not need compacting
                writeBackToDisk = ConcurrencyUtilities.nullCompletedFuture();
            }
            // Listeners are notified under the lock. A listener added before the model is set is
            // told here, and one added after is told by addModelListener.
            listeners.apply(StoreListener::onInitialModel, model);
        }
        try {
            // A failed write-back ends server start with FatalStartException, even though the
            // model has already been set.
            writeBackToDisk.get();
        }
        catch (ExecutionException e) {
            throw new FatalStartException("Failed to write to " + file, e);
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    /**
     * The file is rejected as a whole if it has any error. Each error is logged with its line and
     * column, but only when error logging is enabled.
     */
    private M parse(Reader reader, U newModel) throws IOException {
        T commandProcessor = commandProcessorFactory.apply(newModel);
        List<ErrorReport> errors =
            parser.readCommands(reader, commandProcessor);
        if (!errors.isEmpty()) {
            if (LOG.isErrorEnabled()) {
                LOG.error("SECURITY_STORE_PARSE_ERRORS", AbstractStoreImpl.this,
                    file);
                for (ErrorReport error : errors) {
                    LOG.error(
                        "SECURITY_STORE_DSL_ERROR",
                        error.getMessage(),
                        error.getLine(),
                        error.getColumn());
                }
            }
            throw new StoreException("Error parsing " + file);
        }
        return newModel.toReadOnlyModel();
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void addModelListener(StoreListener<M> listener) {
        // The listener is added before the model is read under the lock, so a model set meanwhile
        // by start() is not missed.
        theListeners.add(listener);
        synchronized (this) {
            final M model = getModel();
            if (model != null) {
                listener.onInitialModel(model);
            }
        }
    }

    @Override
    public final void removeModelListener(
        StoreListener<M> listener) {
        theListeners.remove(listener);
    }

    @Override
    public final synchronized M getModel() {
        return theModel;
    }

    @Override
    public final synchronized String update(String script) throws UpdateStoreException {

        final ListenerSupport<StoreListener<M>> listeners = theListeners;
        final M oldModel = getModel();
        // Changes are applied to a mutable copy. If parsing or writing fails, the current model
        // and the listeners are left untouched.
        final U mutableModel = modelToMutableModel.apply(oldModel);
        final StringBuilder normalised = new StringBuilder();
        try {
            // Each command is applied and written in normalised form to the builder as it is
            // parsed.
            final List<ErrorReport> errors = parser.readCommands(
                new StringReader(script),
                commandProcessorWithWriterFactory.apply(
                    mutableModel, CommandWriter.commandWriterFor(normalised)));
            // A single error rejects the whole script.
            if (!errors.isEmpty()) {
                throw new UpdateStoreException(errors);
            }
        }
        catch (DSLWriterException | IOException ex) {
            throw new UpdateStoreException(
                Collections.singletonList(new ErrorReportImpl(ex.getMessage())));
        }

        // Split out normalised commands so far for reuse
        final String normalisedScript = normalised.toString();

        final M newModel = mutableModel.toReadOnlyModel();
        // If the script changes nothing, the normalised script is returned without writing the
        // file or notifying listeners.
        if (oldModel.equals(newModel)) {
            // no change didn't even append
            return normalisedScript;
        }

        // A changed model implies that at least one command was written.
        assert !normalisedScript.isEmpty();
        try {
            // Appending is tried first. If it fails, the whole file is rewritten from the new
            // model. If that also fails, the update is rejected.
            try {
                file.append(normalisedScript);
            }
            catch (StoreException ex) {
                // Append failed - try and rewrite the file
                file.replace(newModel);
            }
        }
        catch (StoreException ex) {
            // If we couldn't rewrite the file then fail
            LOG.error(
                "SECURITY_STORE_WRITE_FAILURE",
                this,
                file,
                ex);
            throw new UpdateStoreException(
                "Error writing to security store", ex);
        }
        // The model is only swapped in after it has been persisted.
        theModel = newModel;
        listeners.apply(
            StoreListener::onModelUpdate,
            oldModel,
            newModel,
            (CommandScript) w -> w.write(normalised));
        return normalisedScript;
    }

    /**
     * Compact the store.
     * This overwrites the file.
     *
     * @param tap tap the output
     */
    @Override
    public final synchronized void compact(UnaryOperator<Appendable> tap) {
        // A failed rewrite is only logged. The in-memory model stays as it is.
        try {
            file.replace(theModel, tap);
        }
        catch (StoreException ex) {
            // warn that the file could not be rewritten
            LOG.error(
                "SECURITY_STORE_WRITE_FAILURE",
                this,
                file,
                ex);
        }
    }

    @Override
    public final M parseModel(Reader script) throws IOException, UpdateStoreException {
        // This builds a model from an empty one. The store's model, the file and the listeners are
        // not touched.
        final U mutableModel = newMutableModel.get();
        List<ErrorReport> errors =
            parser.readCommands(
                script, commandProcessorFactory.apply(mutableModel));
        if (!errors.isEmpty()) {
            throw new UpdateStoreException(errors);
        }
        return mutableModel.toReadOnlyModel();
    }

    /**
     * Replace the model.
     * @param model the model with which to replace the existing store model
     */
    @Override
    public final synchronized void replace(M model) {
        ListenerSupport<StoreListener<M>> listeners = this.theListeners;
        M oldModel;
        // The inner block re-enters the monitor the synchronized method already holds.
        synchronized (this) {
            oldModel = theModel;
            // An equal model causes no write and no notification.
            if (!oldModel.equals(model)) {
                theModel = model;
                compact(); // this triggers a write to disk
                listeners.apply(StoreListener::onModelReplaced, oldModel, model);
            }
        }
    }

    @Override
    public final String toString() {
        // This is used in log messages, for example "System Authentication Store".
        return theStoreName + " Store";
    }
}
