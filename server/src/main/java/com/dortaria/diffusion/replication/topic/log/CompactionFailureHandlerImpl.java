package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.FileRecordFactories;
import com.dortaria.diffusion.persistence.file.FileRecordWriter;
import com.dortaria.diffusion.persistence.file.FileRecordWriterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Implementation of {@link CompactionFailureHandler}.
 */
public final class CompactionFailureHandlerImpl implements CompactionFailureHandler {

    private static final I18nLogger LOG = I18nLogger.getLogger(CompactionFailureHandlerImpl.class);

    private final Shutdown shutdown;
    private final FileRecordWriterFactory writerFactory;
    private final Path dumpDirectory;

    /**
     * Constructs {@link CompactionFailureHandlerImpl}.
     * @param shutdown the server shutdown handler
     * @param bootstrap the bootstrap configuration
     * @param serverConfig the server configuration
     * @param fileFactories for creating file based persistence
     */
    public CompactionFailureHandlerImpl(
            Shutdown shutdown,
            BootstrapConfig bootstrap,
            ServerConfig serverConfig,
            FileRecordFactories fileFactories) {
        this(
                shutdown,
                bootstrap.getDiffusionHome().resolve(serverConfig.getDefaultLogDirectory()),
                fileFactories.createFileWriterFactory());
    }

    /**
     * Constructor.
     *
     * @param shutdown        The shutdown handler.
     * @param dumpDirectory   The directory to dump partition log files into.
     * @param writerFactory   The factory for creating a {@linkplain FileRecordWriter}.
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
    public void handleFailure(
            int partitionId,
            List<PersistenceRecord> records,
            Exception e,
            I18nLogger.Translation message) {
        // The error is logged before the dump is attempted, so the cause is recorded even if
        // writing the dump file fails.
        LOG.error(message, e);

        // The dump file is named from the partition id, padded to at least three digits, and the
        // current time. For example, partition 7 gives "C_007_" followed by the milliseconds. Ids
        // above 999 are written in full, not cut to three digits.
        Path path = dumpDirectory.resolve(
                "C_"
                        + String.format("%03d", partitionId)
                        + "_"
                        + System.currentTimeMillis());
        // Try-with-resources closes the writer even if a write throws. An IOException is only
        // logged, so the shutdown below still runs whether or not the dump succeeded.
        try (FileRecordWriter writer = writerFactory.createFileWriter(path)) {
            for (PersistenceRecord record : records) {
                writer.write(record);
            }
        }
        catch (IOException ex) {
            LOG.error("CLUSTERING_FAILED_TO_WRITE_PARTITION_LOG_TO_FILE", path, ex);
        }

        // Shut down from a separate thread in the parent thread group
        ThreadGroup parentThreadGroup = Thread.currentThread().getThreadGroup().getParent();

        // handleFailure returns once this thread starts and does not wait for the shutdown. The
        // failure message text becomes the shutdown reason.
        Thread shutdownThread = new Thread(parentThreadGroup, "FailedToCompactLog") {
            @Override
            public void run() {
                shutdown.shutdown(message.getText(), null);
            }
        };

        // Anything thrown by the shutdown is logged instead of vanishing with the thread.
        shutdownThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        shutdownThread.start();
    }
}
