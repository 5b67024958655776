package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * The file of the persistence directory that stores the branch mapping tables.
 */
@ThreadSafe
public final class BranchMappingTableFileStoreImpl
    extends SerialisedObjectFileStoreImpl<SessionTrees.BranchMappingTable>
    implements BranchMappingTableFileStore {

    /**
     * The name of the file, without its suffix.
     */
    static final String FILE_NAME = "BranchMappingTables";

    /**
     * Constructor.
     *
     * @param fileFactories creates the readers and writers of the file
     * @param threadPools runs the compaction of the file
     * @param serialiser converts the branch mapping tables to and from their stored form
     * @throws PersistenceException if the file cannot be read or written
     */
    public BranchMappingTableFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        BranchMappingTablePersistenceSerialiser serialiser) throws PersistenceException {
        super(FILE_NAME, SerialisedKey.Type.BRANCH_MAPPING_TABLE, fileFactories, threadPools, serialiser);
    }
}
