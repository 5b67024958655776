package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.FileRecordFactories;
import com.dortaria.diffusion.persistence.file.FileRecordWriter;
import com.dortaria.diffusion.persistence.file.FileRecordWriterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.time.SystemTime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * A compaction failure handler, which takes an action when partition log compaction or loading fails, possibly
 * resulting in data loss. Dumps the records which made up the partition log to file in the default log directory,
 * and issues a shutdown.
 */
public final class CompactionFailureHandlerImpl implements CompactionFailureHandler {

    private static final I18nLogger LOG = I18nLogger.getLogger(CompactionFailureHandlerImpl.class);

    private final Shutdown shutdown;
    private final FileRecordWriterFactory writerFactory;
    private final Path dumpDirectory;

    /**
     * The constructor for {@link CompactionFailureHandlerImpl}.
     * @param shutdown the shutdown to use to request a shutdown on failure
     * @param bootstrap the bootstrap configuration, to get the diffusion home directory
     * @param serverConfig the server configuration, to get the (relative) default log directory
     * @param fileFactories the file record factories
     */
    public CompactionFailureHandlerImpl(
        Shutdown shutdown,
        BootstrapConfig bootstrap,
        ServerConfig serverConfig,
        FileRecordFactories fileFactories) {
        // The dump directory is the default log directory resolved against the Diffusion home. By
        // Path.resolve, an absolute log directory is used unchanged.
        this(shutdown, bootstrap.getDiffusionHome().resolve(serverConfig.getDefaultLogDirectory()), fileFactories.createFileWriterFactory());
    }

    /**
     * Takes the dump directory and writer factory directly, without deriving them from
     * configuration.
     */
    CompactionFailureHandlerImpl(
        Shutdown shutdown,
        Path dumpDirectory,
        FileRecordWriterFactory writerFactory) {
        this.shutdown = shutdown;
        this.writerFactory = writerFactory;
        this.dumpDirectory = dumpDirectory;
    }

    @Override
    public void handleFailure(int partitionId, List<PersistenceRecord> records, Exception e,
        I18nLogger.Translation message) {
        // Logged first, so the failure is recorded even if the dump below fails.
        LOG.error(message, e);

        // Write the records to a file.
        // This is dumped to a file in the default log directory.
        final Path path =
            dumpDirectory.resolve(
                "C_"
                + String.format("%03d", partitionId)
                + "_" + SystemTime.currentTimeMillis());

        // Try-with-resources closes the writer after the last record is queued, including when no
        // records are passed.
        try (FileRecordWriter fileWriter = writerFactory.createFileWriter(path)) {
            for (PersistenceRecord record : records) {
                fileWriter.writeAsync(record);
            }
        } catch (IOException ex) {
            // A failed dump is only logged. The shutdown below is still requested.
            LOG.error("CLUSTERING_FAILED_TO_WRITE_PARTITION_LOG_TO_FILE", path, ex);
        }
        // Shutdown is requested on every failure, whether or not the dump succeeded.
        shutdown.shutdownAsync(message.getText(), null);
    }

}
