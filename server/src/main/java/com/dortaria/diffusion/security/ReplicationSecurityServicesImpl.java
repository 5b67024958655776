/*
 * Replicates the security and system authentication stores across a cluster by exchanging
 * zlib-compressed SerialisedObjects. Local edits are routed to the partition 0 owner and applied
 * there. The owner then logs and broadcasts them as compressed update scripts. Compaction produces
 * a full compressed snapshot, which is published only by the partition 0 owner. An incoming object
 * either replays an update script or replaces the whole store, and recovery joins all objects for
 * one model into a single stream before parsing. Each key carries the object kind (full store or
 * update) and the model type name, and serialisedType reads that name back.
 */
package com.dortaria.diffusion.security;

import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.SECURITY_STORE;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.SECURITY_STORE_UPDATE;
import static com.dortaria.diffusion.utils.CharsetUtils.UTF8;
import static com.dortaria.diffusion.utils.CharsetUtils.stringToBytesUTF8;
import static java.util.Collections.emptyList;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.stream.Collectors.groupingBy;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.model.Model.ModelType;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;
import com.dortaria.diffusion.server.security.persistence.store.UpdateStoreException;
import com.dortaria.diffusion.server.security.persistence.store.security.UpdatableSecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.UpdatableSystemAuthenticationStore;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.repackaged.jctools.queues.MessagePassingQueue.Consumer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.DataFormatException;
import java.util.zip.InflaterInputStream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Variant of the security services which performs replication over a cluster.
 *
 */
@Immutable
public final class ReplicationSecurityServicesImpl
extends SecurityServicesImpl
implements ReplicationSecurityServices {
    private static final Logger LOG = I18nLogger.getLogger(ReplicationSecurityServicesImpl.class);

    /**
     * Replication collaborators: partition ownership, routing to the partition 0 owner, broadcast
     * to peers, and the replication log.
     */
    private final PartitionOwners thePartitionOwners;
    private final Partition0ServiceRouter thePartition0ServiceRouter;
    private final MultiplexerManager theMultiplexerManager;
    private final SerialisedObjectReplicationLogger theReplicationLogger;

    /**
     * Constructor.
     *
     * @param securityStore The security store
     * @param systemAuthenticationStore The system authentication store
     * @param serverThreadPools The server thread pools
     * @param partitionOwners The partition owners
     * @param partition0ServiceRouter The service router
     * @param multiplexerManager The multiplexer manager
     * @param replicationLogger The replication logger
     */
    public ReplicationSecurityServicesImpl(
            UpdatableSecurityStore securityStore,
            UpdatableSystemAuthenticationStore systemAuthenticationStore,
            ServerThreadPools serverThreadPools,
            PartitionOwners partitionOwners,
            Partition0ServiceRouter partition0ServiceRouter,
            MultiplexerManager multiplexerManager,
            SerialisedObjectReplicationLogger replicationLogger) {
        super(securityStore, systemAuthenticationStore, serverThreadPools);
        thePartitionOwners = partitionOwners;
        thePartition0ServiceRouter = partition0ServiceRouter;
        theMultiplexerManager = multiplexerManager;
        theReplicationLogger = replicationLogger;
    }

    /**
     * Either runs the supplier locally or routes the script to the partition 0 owner, choosing the
     * service by model type. The supplier applies the script first. Only once the store accepts it
     * is the script compressed, logged and broadcast. A rejected script returns its errors and
     * nothing is replicated.
     */
    @Override
    protected <M extends Model> CompletableFuture<ErrorReportList> doUpdate(
            SessionDescription session,
            UpdatableStore<M> store,
            SecurityCommandScript commandScript) {
        final ModelType type = store.getModelType();
        return thePartition0ServiceRouter.<SecurityCommandScript, ErrorReportList>callOrRoute(
            session,
            type == ModelType.SECURITY ?
                CommonServices.UPDATE_SECURITY :
                CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
            commandScript,
            () -> {
                final String script;
                try {
                    // The string returned by the store, not the submitted script, is what gets
                    // serialised and replicated.
                    script = store.update(commandScript.getScript());
                } catch(UpdateStoreException ex) {
                    return completedFuture(new ErrorReportList(ex.getErrors()));
                }
                final SerialisedObject update = serialiseUpdate(type, script);
                theReplicationLogger.logSerialisedObject(update);
                theMultiplexerManager.broadcast(state -> state.serialisedObject(update));
                return completedFuture(ErrorReportList.SUCCESS);
            });
    }

    @Override
    protected void compact(ModelType type) {
        // The callback just returns the ownership flag, so a node that does not own partition 0
        // skips compaction entirely.
        if(!thePartitionOwners.forPartition(0, (partitionGeneration, isPartitionOwner) -> isPartitionOwner)) {
            return;
        }
        final UpdatableStore<?> store = getStore(type);
        // compact is handed a TeeAppendable built from the store's Appendable and the compressing
        // writer, so the compressed snapshot is taken from the compaction output itself.
        final SerialisedObject newStore =
            compress(type, writer -> store.compact(appendable -> new TeeAppendable(appendable, writer)));

        // Ownership is checked again at publish time, since it is read separately from the first
        // check. A NotPartitionOwnerException from the logger is only logged at debug level and
        // nothing is broadcast. The callback returns null because only its side effects matter
        // here.
        thePartitionOwners.forPartition(0, (partitionGeneration, isPartitionOwner) -> {
            if(isPartitionOwner) {
                try {
                    theReplicationLogger.logSerialisedObject(newStore);
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(newStore));
                } catch (NotPartitionOwnerException e) {
                    LOG.debug("Failed to log serialised object", e);
                }
            }
            return null;
        });
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialisedObject) {
        replaceFromCluster(serialisedType(serialisedObject), serialisedObject);
    }

    private <T extends Model> Void replaceFromCluster(ModelType modelType, SerialisedObject serialisedObject) {
        final UpdatableStore<T> store = getStore(modelType);
        try {
            // An update object holds a compressed command script that is replayed against the
            // store. Any other type is a full snapshot that is parsed and replaces the model
            // wholesale.
            if(serialisedObject.getType() == Type.SECURITY_STORE_UPDATE) {
                store.update(deserialiseUpdate(serialisedObject));
            } else {
                try(Reader reader = newDeserialisationReader(serialisedObject)) {
                    store.replace(store.parseModel(reader));
                }
            }
        } catch(DataFormatException | IOException | UpdateStoreException ex) {
            // Failures are logged with the object's key and not rethrown, so the caller continues
            // with later objects.
            logError(serialisedObject.getKey(), ex);
        }
        return null;
    }


    @Override
    public void recoverFromCluster(List<SerialisedObject> serialisedStores) throws NotPartitionOwnerException {
        // groupingBy keeps each type's objects in their original list order, which is the order
        // they are later read in.
        final Map<ModelType, List<SerialisedObject>> partitioned =
            serialisedStores
                .stream()
                .collect(groupingBy(ReplicationSecurityServicesImpl::serialisedType));

        // System authentication is recovered before security. A NotPartitionOwnerException from
        // the first call propagates and skips the second.
        recoverFromCluster(
            ModelType.SYSTEM_AUTHENTICATION,
            partitioned.getOrDefault(ModelType.SYSTEM_AUTHENTICATION, emptyList()));

        recoverFromCluster(
            ModelType.SECURITY,
            partitioned.getOrDefault(ModelType.SECURITY, emptyList()));
    }

    private <T extends Model> void recoverFromCluster(ModelType modelType, List<SerialisedObject> objects) throws NotPartitionOwnerException {
        final int size = objects.size();
        // With nothing received for this model, the local in-memory model is published instead.
        if(size == 0) {
            restoreFromMemory(modelType);
            return;
        }

        final UpdatableStore<T> store = getStore(modelType);
        final T parsed;
        // All objects for the model are decompressed and read back-to-back as one character
        // stream. For objects [A, B], the parser sees A's text immediately followed by B's.
        try(Reader in = compositeDeserialisationReader(objects)) {
            parsed = store.parseModel(in);
        } catch(IOException | UpdateStoreException ex) {
            // A parse failure discards everything received and falls back to publishing the
            // in-memory model.
            logError(objects.get(0), ex);
            restoreFromMemory(modelType);
            return;
        }
        store.replace(parsed);

        final SerialisedObject serialised;
        // A single object is rebroadcast unchanged. Several objects are replaced by one fresh
        // snapshot of the merged model, so peers receive a single full store.
        if(size == 1) {
            serialised = objects.get(0);
            // A single object must be a full store, which can be broadcast as it is
            assert serialised.getType() == Type.SECURITY_STORE : serialised;
        } else {
            serialised = serialiseModel(modelType);
        }

        // This path broadcasts the recovered data without writing it to the replication log,
        // whereas restoreFromMemory does both.
        theMultiplexerManager.broadcast(s -> s.serialisedObject(serialised));
    }

    @Override
    public void removeFromCluster(String name) {
        // do nothing
    }

    @Override
    public List<SerialisedObject> getLocalObjects() {
        // Full snapshots of both models, security first; no update objects come from here.
        return Arrays.asList(
            serialiseModel(ModelType.SECURITY),
            serialiseModel(ModelType.SYSTEM_AUTHENTICATION));
    }

    @Override
    public List<Type> getTypes() {
        return Arrays.asList(Type.SECURITY_STORE, Type.SECURITY_STORE_UPDATE);
    }

    /**
     * Serialise the model, log it and broadcast it to a cluster.  This is called during a recover
     * from cluster event when there is nothing to recover or it could not be deserialised.
     *
     * @param type model to serialise
     * @throws NotPartitionOwnerException if this node is not a partition owner
     */
    private void restoreFromMemory(ModelType type) throws NotPartitionOwnerException {
        final SerialisedObject serialised = serialiseModel(type);
        theReplicationLogger.logSerialisedObject(serialised);
        theMultiplexerManager.broadcast(state -> state.serialisedObject(serialised));
    }

    private SerialisedObject serialiseModel(ModelType type) {
        return serialise(getStore(type).getModel());
    }

    private static <T extends Model> SerialisedObject serialise(T model) {
        return compress(model.getType(), model::serialiseToAppendable);
    }

    private static SerialisedObject compress(ModelType type, Consumer<Appendable> operation) {
        // Uses the calling thread's ZlibCompression and resets its output stream before writing.
        ZlibCompression zlibCompression = ZlibCompression.forThread();
        IBytesOutputStream out = zlibCompression.resetIBytesOutputStream(-1);

        // Closing the writer flushes both the BufferedWriter and the UTF-8 encoder into the
        // compressed stream. The bytes are read from out only after the try block, so no buffered
        // characters are lost.
        try(Writer writer = new BufferedWriter(new OutputStreamWriter(out, UTF8))) {
            operation.accept(writer);
        } catch(IOException ex) {
            // shouldn't happen
            throw new AssertionError(ex);
        }
        // Full snapshots are keyed SECURITY_STORE plus the model type's string form.
        // serialisedType later parses that string back with ModelType.valueOf.
        return new SerialisedObject(new SerialisedKey(SECURITY_STORE, type.toString()), "", out.toIBytes());
    }

    private static Reader newDeserialisationReader(SerialisedObject serialised) {
        // Reverses compress: inflates the bytes and decodes them as UTF-8 characters.
        return new InputStreamReader(new InflaterInputStream(serialised.getSerialisedForm().asInputStream()), UTF8);
    }

    private static Reader compositeDeserialisationReader(List<SerialisedObject> objects) {
        final Iterator<SerialisedObject> iterator = objects.iterator();
        return new Reader() {
            // The first object's reader is opened when the composite is built, not on the first
            // read.
            private Reader current = advance();
            private Reader advance() {
                if(iterator.hasNext()) {
                    return newDeserialisationReader(iterator.next());
                }
                return null;
            }

            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                // Each exhausted reader is closed before moving on, so at most one inflater is
                // open at a time. -1 is returned only after the last object ends. With an empty
                // list, current starts null and the first read returns -1.
                while(current != null) {
                    final int result = current.read(cbuf, off, len);
                    if(result != -1) {
                        return result;
                    }
                    current.close();
                    current = advance();
                }
                return -1;
            }

            @Override
            public void close() throws IOException {
                // Only the reader in use can still be open. Readers already consumed were closed
                // in read, and those not yet reached were never opened.
                if(current != null) {
                    current.close();
                    current = null;
                }
            }
        };
    }

    private static SerialisedObject serialiseUpdate(ModelType modelType, String script) {
        // Update scripts are UTF-8 encoded and compressed in a single call rather than streamed
        // through a writer.
        final byte[] utf8 = stringToBytesUTF8(script);
        final IBytesOutputStream compressed =
            ZlibCompression
                .forThread()
                .compress(-1, utf8, 0, utf8.length);
        return new SerialisedObject(
            new SerialisedKey(SECURITY_STORE_UPDATE, modelType.toString()),
            "",
            compressed.toIBytes());
    }

    private static String deserialiseUpdate(SerialisedObject serialised)
    throws DataFormatException {
        // Reverses serialiseUpdate: decompresses the whole byte array, then decodes it from UTF-8
        // back into the script.
        final byte[] bytes = serialised.getSerialisedForm().toByteArrayInternal();
        return
            ZlibCompression
                .forThread()
                .decompress(bytes, 0, bytes.length)
                .fromUTF8();
    }

    private static void logError(Object key, Exception ex) {
        LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", key, ex);
    }

    private static ModelType serialisedType(SerialisedObject serialised) {
        // Enum.valueOf throws IllegalArgumentException when the key name matches no ModelType
        // constant.
        return ModelType.valueOf(serialised.getKey().getName());
    }
}
