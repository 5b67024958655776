/*
 * Runs a server with topic persistence licensed and switched on, then starts a second server in a
 * new home on a copy of the persistence folder the first left. The start helper patches
 * Server.xml, copies the folder, attaches a warning collector after the configuration is read, and
 * only then starts the server. One test writes many values into very small files and waits for a
 * compacted file before checking the restored value. The other adds and removes a topic view, then
 * checks that the restart restores the source topic and logs no compaction warning.
 */
package com.dortaria.diffusion.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Persistence over restarts: servers with {@code <persistence enabled="true"/>}, the second
 * started with the persistence folder that the first left.
 */
class PersistenceRestartTest {

    /**
     * One instance is shared to encode int64 values for updates and decode fetched values.
     */
    private static final DataTypesImpl TYPES = new DataTypesImpl();

    /**
     * @param warnings receives the warnings that the server logs
     * @return a started server with persistence on, whose persistence folder is a copy of the
     *         given one, if any
     */
    private static TestServer start(Path home, Path persistence, List<String> warnings) throws Exception {
        // Replacing the licence loader with Loader licenses topic persistence for this server.
        final TestServer server = new TestServer(home).override(LicenceLoaderImpl.class, Loader.class);
        final Path xml = server.etc("Server.xml");
        // The persistence element is inserted just before the journal element, so Server.xml must
        // contain "<journal" for persistence to be switched on.
        Files.writeString(xml, Files.readString(xml).replace("<journal", "<persistence enabled=\"true\"/><journal"));
        if (persistence != null) {
            try (Stream<Path> files = Files.walk(persistence)) {
                // Files.walk yields the root first, so each directory is created before the files
                // inside it; the root itself maps to home/persistence.
                for (Path file : (Iterable<Path>) files::iterator) {
                    final Path target = home.resolve("persistence").resolve(persistence.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    }
                    else {
                        // Files.copy without options throws if the target already exists, so the
                        // home must not already hold these files.
                        Files.copy(file, target);
                    }
                }
            }
        }
        server.config(); // reads the home, whose logging configuration replaces the one before
        // Keeps only WARN events, as their formatted messages, in the caller's list.
        final AbstractAppender appender = new AbstractAppender("warnings", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                if (event.getLevel() == Level.WARN) {
                    warnings.add(event.getMessage().getFormattedMessage());
                }
            }
        };
        // Log4j does not append to an appender that has not been started, so it is started before
        // it is attached to the root logger.
        appender.start();
        ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().addAppender(appender, null, null);
        server.start();
        return server;
    }

    /**
     * Returns the names of persistence files, those starting with "P_", in sorted order and
     * ignores other entries.
     */
    private static List<String> files(Path directory) throws Exception {
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.startsWith("P_")).sorted().toList();
        }
    }

    /**
     * Fetches the topic at the path and decodes its value as int64; the assertion needs exactly
     * one result, so a missing topic fails with the path as its message.
     */
    private static long int64(TestClient client, String path) throws Exception {
        final List<Long> values = new ArrayList<>();
        for (FetchTopicResult topic : client.request(CommonServices.FETCH_QUERY, new FetchQuery(path, FetchRange.UNBOUNDED,
            EnumSet.allOf(TopicType.class), true, false, false, false, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 0))
            .getResults()) {
            values.add(TYPES.int64().readValue(topic.getValue()));
        }
        assertEquals(1, values.size(), path);
        return values.get(0);
    }

    /**
     * Persistence files of 2 KB rather than 200 MB: the store switches files often, and the
     * files it leaves are compacted while the server runs.
     */
    @Test
    void filesAreCompactedWhileTheServerRunsAndANewServerRestoresTheLatestValue(
        @TempDir Path first, @TempDir Path second) throws Exception {
        // Files of 2000 bytes; the property is cleared in finally so later tests in the same JVM
        // get the normal size.
        System.setProperty("diffusion.persistence.file.size", "2000");
        try {
            try (TestServer server = start(first, null, new ArrayList<>());
                 TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
                admin.request(CommonServices.ADD_AND_SET_TOPIC, new AddAndSetTopicRequest("c/n",
                    new TopicSpecificationImpl(TopicType.INT64), IBytes.toIBytes(TYPES.int64().toBytes(0L)),
                    Unconstrained.get()));
                // Three hundred updates after the initial 0, each a separate request, enough to
                // fill many 2000-byte files.
                for (long i = 1; i <= 300; i++) {
                    admin.request(CommonServices.SET_TOPIC, new SetTopicRequest("c/n", TopicType.INT64,
                        IBytes.toIBytes(TYPES.int64().toBytes(i)), Unconstrained.get()));
                }
                final Path persistence = first.resolve("persistence");
                // Polls every 50 ms, for up to 5 s, until some file name ends in "_C", the
                // compacted state.
                for (long end = System.currentTimeMillis() + 5000;
                    files(persistence).stream().noneMatch(name -> name.endsWith("_C")) && System.currentTimeMillis() < end;) {
                    Thread.sleep(50);
                }
                assertTrue(files(persistence).stream().anyMatch(name -> name.endsWith("_C")), files(persistence)::toString);
                // No more than three persistence files remain, so the files left behind by
                // switching do not pile up.
                assertTrue(files(persistence).size() <= 3, files(persistence)::toString);
            }
            // The first server is closed by now, so the folder copied into the new home is the one
            // it left on shutdown.
            try (TestServer server = start(second, first.resolve("persistence"), new ArrayList<>());
                 TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
                // The restored value is the last of the 300 sets, not an earlier one from a
                // compacted file.
                assertEquals(300L, int64(admin, "c/n"));
            }
        }
        finally {
            System.clearProperty("diffusion.persistence.file.size");
        }
    }

    /**
     * The reference topics of a view are not persisted, so neither is their removal with the view.
     */
    @Test
    void theRemovalOfAViewLeavesNoRecordForWhichTheNextStartFindsNoTopic(@TempDir Path first, @TempDir Path second)
        throws Exception {
        try (TestServer server = start(first, null, new ArrayList<>());
             TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            admin.request(CommonServices.ADD_AND_SET_TOPIC, new AddAndSetTopicRequest("v/n",
                new TopicSpecificationImpl(TopicType.INT64), IBytes.toIBytes(TYPES.int64().toBytes(5L)), Unconstrained.get()));
            // The view maps the topics under v into vv; the next assertion finds its reference
            // topic at vv/n with the value 5.
            admin.request(CommonServices.CREATE_TOPIC_VIEW, new NamedTopicViewSpecification("v", "map ?v// to vv/<path(1)>"));
            assertEquals(5L, int64(admin, "vv/n"));
            admin.request(CommonServices.REMOVE_TOPIC_VIEW, "v");
        }
        // The list may be added to from server logging threads while the test reads it, hence a
        // concurrent list.
        final List<String> warnings = new CopyOnWriteArrayList<>();
        try (TestServer server = start(second, first.resolve("persistence"), warnings);
             TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
            assertEquals(5L, int64(admin, "v/n"));
        }
        // The only check is for warnings whose message starts with COMPACTION; other warnings are
        // allowed.
        assertEquals(List.of(), warnings.stream().filter(warning -> warning.startsWith("COMPACTION")).toList());
    }

    /**
     * The test licence with the topic persistence feature licensed.
     */
    public static final class Loader extends TestLicenceLoader {

        /**
         * Constructor.
         */
        public Loader() {
            super(Set.of(LicenceQuery.ProductFeature.TOPIC_PERSISTENCE));
        }
    }
}
