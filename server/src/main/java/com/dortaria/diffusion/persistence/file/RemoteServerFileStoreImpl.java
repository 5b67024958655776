package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.RemoteServerFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * The file of the persistence directory that stores the remote server definitions.
 */
@ThreadSafe
public final class RemoteServerFileStoreImpl
    extends SerialisedObjectFileStoreImpl<RemoteServerDefinition>
    implements RemoteServerFileStore {

    /**
     * The name of the file, without its suffix.
     */
    static final String FILE_NAME = "RemoteServers";

    /**
     * Constructor.
     *
     * @param fileFactories creates the readers and writers of the file
     * @param threadPools runs the compaction of the file
     * @param serialiser converts the remote server definitions to and from their stored form
     * @throws PersistenceException if the file cannot be read or written
     */
    public RemoteServerFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        RemoteServerPersistenceSerialiser serialiser) throws PersistenceException {
        super(FILE_NAME, SerialisedKey.Type.REMOTE_SERVER, fileFactories, threadPools, serialiser);
    }
}
