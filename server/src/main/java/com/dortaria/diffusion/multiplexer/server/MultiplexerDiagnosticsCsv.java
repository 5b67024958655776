/*
 * Writes a diagnostic snapshot of one multiplexer as four CSV files under the server log
 * directory. It returns a short summary, or the text of the I/O error if the report fails. The
 * public createReport picks a new directory named with a timestamp and passes it to the
 * package-private overload. That overload can first flush pending unregistrations. It then writes
 * the session and topic-selection files, and then the topic and subscription files. Each pair uses
 * its own writers, which are closed before the next pair opens.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.csv.CsvReportWriter;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicSelectionsFields;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.time.SystemTime;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * The implementation of multiplexer diagnostics to CSV files.
 */
@Immutable
public final class MultiplexerDiagnosticsCsv implements MultiplexerDiagnostics {
    private static final Logger LOG = I18nLogger.getLogger(MultiplexerDiagnosticsCsv.class);

    /**
     * Worked out once, as the server home resolved against the configured default log directory.
     */
    private final Path logDirectory;

    /**
     * Constructor.
     *
     * @param bootstrapConfig the server bootstrap configuration
     * @param serverConfig the server configuration
     */
    public MultiplexerDiagnosticsCsv(BootstrapConfig bootstrapConfig, ServerConfig serverConfig) {
        logDirectory = bootstrapConfig.getDiffusionHome().resolve(serverConfig.getDefaultLogDirectory());
    }

    @Override
    public String createReport(ServerMultiplexerStateImpl state,
            boolean completeSessionUnregistration) {

        // A relative name such as "multiplexer-diagnostics-" followed by the current milliseconds.
        // Reports started in the same millisecond share the directory and are kept apart only by
        // the multiplexer-name prefix on the file names.
        final Path outputDirectory = Paths.get("multiplexer-diagnostics-" + SystemTime.currentTimeMillis());
        return createReport(state, outputDirectory, completeSessionUnregistration);
    }

    /**
     * Create a diagnostic report for the specified multiplexer.
     *
     * @param state the multiplexer
     * @param outputDirectory the output directory
     * @param completeSessionUnregistration whether to complete the unregistration of clients for the session
     *
     * @return a summary of the diagnostic report
     */
    String createReport(ServerMultiplexerStateImpl state,
            final Path outputDirectory,
            boolean completeSessionUnregistration) {
        // The flush happens before any file is written, so the files reflect the state after the
        // flush.
        if (completeSessionUnregistration) {
            state.flushUnregistrations();
        }

        // Relative output directories end up under the log directory. An absolute one is used as
        // given, as Path.resolve does.
        final Path directory = logDirectory.resolve(outputDirectory);
        LOG.info("MULTIPLEXER_DIAGNOSTICS_START_REPORT", directory);

        final String multiplexerName = state.getMultiplexerName();
        // For example, a multiplexer named multiplexer1 writes multiplexer1-sessions.csv.
        final Path sessionsPath = directory.resolve(multiplexerName + "-sessions.csv");
        final Path selectionsPath = directory.resolve(multiplexerName + "-topic-selections.csv");
        final Path topicsPath = directory.resolve(multiplexerName + "-topics.csv");
        final Path subscriptionsPath = directory.resolve(multiplexerName + "-subscriptions.csv");
        final RecordReport<SessionFields> sessionReport;
        final RecordReport<TopicSelectionsFields> selectionsReport;
        final RecordReport<TopicFields> topicReport;
        final RecordReport<SubscriptionFields> subscriptionReport;
        try {
            // Does nothing if the directory already exists.
            Files.createDirectories(directory);
            // CREATE_NEW makes opening fail with an IOException if the file already exists. That
            // failure ends the report through the catch below.
            try (
                    Writer sessionWriter = Files.newBufferedWriter(sessionsPath,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    Writer selectionsWriter = Files.newBufferedWriter(selectionsPath,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                    ) {
                sessionReport = new RecordReport<>(SessionFields.class, new CsvReportWriter(sessionWriter));
                selectionsReport = new RecordReport<>(
                        TopicSelectionsFields.class,
                        new CsvReportWriter(selectionsWriter));
                // One call fills both the sessions report and the selections report. Leaving the
                // try block closes, and so flushes, both writers.
                state.reportSessions(sessionReport, selectionsReport);
            }
            try (
                    Writer topicWriter = Files.newBufferedWriter(topicsPath,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    Writer subscriptionWriter = Files.newBufferedWriter(subscriptionsPath,
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                    ) {
                topicReport = new RecordReport<>(TopicFields.class, new CsvReportWriter(topicWriter));
                subscriptionReport = new RecordReport<>(
                        SubscriptionFields.class,
                        new CsvReportWriter(subscriptionWriter));
                // Topics and subscriptions are filled together the same way and written out when
                // this block closes.
                state.reportTopics(topicReport, subscriptionReport);
            }
        } catch (IOException e) {
            // Any failure in creating the directory or in opening or writing a file stops the
            // report here. Files already written are left in place, and the exception text is
            // returned instead of a summary.
            LOG.error("MULTIPLEXER_DIAGNOSTICS_FAILURE", directory, e);
            return e.toString();
        }

        LOG.info("MULTIPLEXER_DIAGNOSTICS_END_REPORT", directory);
        // Every report variable is assigned by this point, because the catch returns. The counts
        // are the records written to each file.
        return String.format(
            "Created report for multiplexer '%s' in directory %s%n" +
                "   %d topics; %d topic selections; %d sessions; %d subscriptions",
            multiplexerName,
            directory,
            topicReport.getRecordCount(),
            selectionsReport.getRecordCount(),
            sessionReport.getRecordCount(),
            subscriptionReport.getRecordCount());
    }

}
