package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * The file of the persistence directory that stores the topic metric collectors.
 */
@ThreadSafe
public final class TopicMetricCollectorFileStoreImpl
    extends SerialisedObjectFileStoreImpl<Metrics.TopicMetricCollector>
    implements TopicMetricCollectorFileStore {

    /**
     * The name of the file, without its suffix.
     */
    static final String FILE_NAME = "TopicMetricCollectors";

    /**
     * Constructor.
     *
     * @param fileFactories creates the readers and writers of the file
     * @param threadPools runs the compaction of the file
     * @param serialiser converts the topic metric collectors to and from their stored form
     * @throws PersistenceException if the file cannot be read or written
     */
    public TopicMetricCollectorFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        TopicMetricCollectorPersistenceSerialiser serialiser) throws PersistenceException {
        super(FILE_NAME, SerialisedKey.Type.TOPIC_METRIC_COLLECTOR, fileFactories, threadPools, serialiser);
    }
}
