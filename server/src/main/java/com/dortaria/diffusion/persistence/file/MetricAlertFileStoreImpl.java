package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.service.MetricAlertFileStore;
import com.dortaria.diffusion.threads.ServerThreadPools;

import net.jcip.annotations.ThreadSafe;

/**
 * The file of the persistence directory that stores the metric alerts.
 */
@ThreadSafe
public final class MetricAlertFileStoreImpl
    extends SerialisedObjectFileStoreImpl<InternalMetricAlert>
    implements MetricAlertFileStore {

    /**
     * The name of the file, without its suffix.
     */
    static final String FILE_NAME = "MetricAlerts";

    /**
     * Constructor.
     *
     * @param fileFactories creates the readers and writers of the file
     * @param threadPools runs the compaction of the file
     * @param serialiser converts the metric alerts to and from their stored form
     * @throws PersistenceException if the file cannot be read or written
     */
    public MetricAlertFileStoreImpl(
        FileRecordFactories fileFactories,
        ServerThreadPools threadPools,
        MetricAlertPersistenceSerialiser serialiser) throws PersistenceException {
        super(FILE_NAME, SerialisedKey.Type.METRIC_ALERT, fileFactories, threadPools, serialiser);
    }
}
