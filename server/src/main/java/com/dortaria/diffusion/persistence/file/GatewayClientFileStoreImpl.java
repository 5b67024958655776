package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.gateway.GatewayClientFileStore;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * The file of the persistence directory that stores the gateway clients.
 */
@ThreadSafe
public final class GatewayClientFileStoreImpl
    extends SerialisedObjectFileStoreImpl<GatewayClient>
    implements GatewayClientFileStore {

    /**
     * The name of the file, without its suffix.
     */
    static final String FILE_NAME = "GatewayClients";

    /**
     * Constructor.
     *
     * @param fileFactories creates the readers and writers of the file
     * @param threadPools runs the compaction of the file
     * @param serialiser converts the gateway clients to and from their stored form
     * @throws PersistenceException if the file cannot be read or written
     */
    public GatewayClientFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        GatewayClientPersistenceSerialiser serialiser) throws PersistenceException {
        super(FILE_NAME, SerialisedKey.Type.GATEWAY_CLIENT, fileFactories, threadPools, serialiser);
    }
}
