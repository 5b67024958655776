package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * The file of the persistence directory that stores the session metric collectors.
 */
@ThreadSafe
public final class SessionMetricCollectorFileStoreImpl
    extends SerialisedObjectFileStoreImpl<Metrics.SessionMetricCollector>
    implements SessionMetricCollectorFileStore {

    /**
     * The name of the file, without its suffix.
     */
    static final String FILE_NAME = "SessionMetricCollectors";

    /**
     * Constructor.
     *
     * @param fileFactories creates the readers and writers of the file
     * @param threadPools runs the compaction of the file
     * @param serialiser converts the session metric collectors to and from their stored form
     * @throws PersistenceException if the file cannot be read or written
     */
    public SessionMetricCollectorFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        SessionMetricCollectorPersistenceSerialiser serialiser) throws PersistenceException {
        super(FILE_NAME, SerialisedKey.Type.SESSION_METRIC_COLLECTOR, fileFactories, threadPools, serialiser);
    }
}
