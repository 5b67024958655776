/*
 * Checks usage persistence at two levels. The usage file system is started on its own over a
 * temporary directory, to check that written snapshots end up in one archived, valid file. A later
 * start must archive a file that an earlier run left active. Full test servers with overridden
 * licence loaders then show a collector recording its own snapshots and a provider's in its active
 * file, and a provider passing its own to a consumer class named by a system property. Snapshots
 * are read back as JSON and polled for until a deadline.
 */
package com.dortaria.diffusion.usage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.TestLicenceLoader;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshot;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotType;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Usage files as the usage file system writes them, checked by {@link UsageFileValidator}, the
 * recovery of files that an earlier run left in the active directory, and the usage snapshots of a
 * server whose licence makes it a usage collector or a usage provider.
 */
class UsageFilesTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path usageDirectory;

    @TempDir
    Path home;

    /**
     * Only the usage directory is served; resolvePersistenceDirectory throws AssertionError, so
     * any use of it by the file system fails the test.
     */
    private final Directories directories = new Directories() {
        @Override
        public Path resolvePersistenceDirectory() {
            throw new AssertionError();
        }

        @Override
        public Path resolveUsageDirectory() {
            return usageDirectory;
        }
    };

    @Test
    void writtenFileIsArchivedAndValid() throws Exception {
        final UsageCollectorFileSystemImpl fileSystem = start("instance1");
        fileSystem.write(snapshot(1)).get();
        fileSystem.write(snapshot(2)).get();
        // Once stopped, the active directory is empty and the written file is in archive, which
        // the assertions below check.
        fileSystem.stop();

        assertEquals(List.of(), UsageFilesImpl.listFiles(usageDirectory.resolve("active")));
        final List<Path> archived = UsageFilesImpl.listFiles(usageDirectory.resolve("archive"));
        assertEquals(1, archived.size());
        assertTrue(archived.get(0).getFileName().toString().endsWith("_instance1.ndjson"));
        assertEquals(4, Files.readAllLines(archived.get(0)).size());
        assertTrue(UsageFileValidator.validate(archived.get(0)));
    }

    @Test
    void filesLeftByAnEarlierRunAreRecovered() throws Exception {
        // crashed is never stopped, so its file with one snapshot is still in active when empty
        // and then next are started.
        start("crashed").write(snapshot(1)).get();
        start("empty");
        start("next");

        final List<Path> archived = UsageFilesImpl.listFiles(usageDirectory.resolve("archive"));
        assertEquals(1, archived.size());
        // The only archived file is the crashed one, with _Invalid after .ndjson; nothing from
        // empty is archived, and next's own file is the only one left in active.
        assertTrue(archived.get(0).getFileName().toString().endsWith("_crashed.ndjson_Invalid"));
        final List<Path> active = UsageFilesImpl.listFiles(usageDirectory.resolve("active"));
        assertEquals(1, active.size());
        assertTrue(active.get(0).getFileName().toString().endsWith("_next.ndjson"));
    }

    @Test
    void eachUsageTypeSamplesTheRunningServerAndHandsTheSnapshotsOn() throws Exception {
        // A collector writes its own snapshots, and those that a provider sends it, to its usage files
        try (TestServer collector =
            new TestServer(home.resolve("collector")).override(LicenceLoaderImpl.class, CollectorLicenceLoader.class)) {
            collector.start();
            // The client logs in with the principal and password that CollectorLicenceLoader sets,
            // and sends the provider's snapshot as a request.
            try (TestClient provider = TestClient.connect(collector.port(0), "usage", "secret")) {
                provider.request(CommonServices.USAGE_SNAPSHOT, new UsageSnapshot(UsageType.USAGE_PROVIDER, "licence",
                    "provider1", 500L, "server", new SampleSnapshot(1, 600L, SampleSnapshotType.SNAPSHOT_PERIODIC,
                        Map.of(), Map.of("dso", 3L))));

                final Path active = home.resolve("collector/usage/active");
                // The relayed snapshot has dso 3 but usageType USAGE_PROVIDER, so the type filter
                // keeps it from passing the collector's own check; the one counted session is this
                // client.
                assertSamplesOfTheServer(UsageType.USAGE_COLLECTOR, () -> records(active));
                await(() -> records(active),
                    snapshot -> snapshot.path("instanceIdentifier").asText().equals("provider1"));
            }
        }

        // A provider sends them to its collectors, which no session reaches in this build, and to the consumer that
        // the system property names
        System.setProperty("diffusion.usage.provider.consumer", Consumer.class.getName());
        try (TestServer provider =
            new TestServer(home.resolve("provider")).override(LicenceLoaderImpl.class, ProviderLicenceLoader.class)) {
            provider.start();
            try (TestClient session = TestClient.connect(provider.port(0))) {
                assertSamplesOfTheServer(UsageType.USAGE_PROVIDER,
                    () -> Consumer.SNAPSHOTS.stream().map(UsageFilesTest::json));
            }
        }
        finally {
            // Cleared in finally so the consumer property is not left set for later tests in the
            // same JVM.
            System.clearProperty("diffusion.usage.provider.consumer");
        }
    }

    /**
     * Waits for the start-up snapshot of the usage type, whose start date sample is the server's start time, and a
     * periodic one that counts the one session opened.
     */
    private static void assertSamplesOfTheServer(UsageType usageType, Callable<Stream<JsonNode>> snapshots)
        throws Exception {
        final Predicate<JsonNode> ofType = snapshot -> snapshot.path("usageType").asText().equals(usageType.name());
        final JsonNode startUp = await(snapshots, ofType.and(snapshot ->
            snapshot.at("/sampleSnapshot/sampleSnapshotType").asText().equals("SNAPSHOT_START_UP")));
        assertEquals(startUp.get("instanceStartTime").asLong(), startUp.at("/sampleSnapshot/samples/dssdm").asLong());
        // dso and dst must both be 1, so the wait passes over any periodic snapshot taken before
        // the session was counted.
        await(snapshots, ofType.and(snapshot ->
            snapshot.at("/sampleSnapshot/sampleSnapshotType").asText().equals("SNAPSHOT_PERIODIC")
                && snapshot.at("/sampleSnapshot/samples/dso").asLong() == 1
                && snapshot.at("/sampleSnapshot/samples/dst").asLong() == 1));
    }

    private static JsonNode await(Callable<Stream<JsonNode>> snapshots, Predicate<JsonNode> wanted) throws Exception {
        // Polls every 100 ms for up to 10 seconds and calls snapshots afresh each time, so files
        // and the queue are reread; a match found on the last call after the deadline is still
        // returned.
        final long deadline = System.currentTimeMillis() + 10_000;
        Optional<JsonNode> snapshot;
        while ((snapshot = snapshots.call().filter(wanted).findFirst()).isEmpty()
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // An empty result after the deadline fails with an AssertionError rather than
        // NoSuchElementException.
        return snapshot.orElseThrow(() -> new AssertionError("No such usage snapshot"));
    }

    /**
     * @return the usage snapshots of the complete lines of the active usage file, the collected ones unwrapped
     */
    private static Stream<JsonNode> records(Path active) throws Exception {
        final String text = Files.readString(UsageFilesImpl.listFiles(active).get(0));
        // Cutting at the last newline drops a line still being written, so a partial record is
        // never parsed; a file with no newline gives no records, since lastIndexOf returns -1 and
        // the substring is empty.
        return text.substring(0, text.lastIndexOf('\n') + 1).lines().map(UsageFilesTest::json)
            .map(record -> record.has("data") ? record.get("data") : record.get("collectedUsageSnapshot"));
    }

    private static JsonNode json(String text) {
        try {
            return JSON.readTree(text);
        }
        catch (JsonProcessingException e) {
            // Wrapped as unchecked so json can be passed to stream map, whose function cannot
            // throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every instance gets the same start time of 1000, so only the identifier, which ends each
     * file name, tells their files apart.
     */
    private UsageCollectorFileSystemImpl start(String instance) {
        final UsageCollectorFileSystemImpl fileSystem = new UsageCollectorFileSystemImpl(directories);
        fileSystem.setInstanceIdentifier(instance);
        fileSystem.setInstanceStartTime(1000L);
        fileSystem.start();
        return fileSystem;
    }

    /**
     * The argument goes into both the outer record and its sample snapshot, so snapshot(1) and
     * snapshot(2) differ only there.
     */
    private static CollectedUsageSnapshot snapshot(long number) {
        final SampleSnapshot samples = new SampleSnapshot(
            number, 2000L, SampleSnapshotType.SNAPSHOT_PERIODIC, Map.of("version", "1"), Map.of("sessions", 3L));
        return new CollectedUsageSnapshot("licence", "collector", 1000L, "server", number, 3000L,
            new UsageSnapshot(UsageType.NONE, "licence", "instance2", 500L, "server", samples), (byte) 1);
    }

    /**
     * A test licence loader whose licence makes the server a usage collector, taking a snapshot each half second.
     */
    public static final class CollectorLicenceLoader extends TestLicenceLoader {

        /**
         * Constructor.
         */
        public CollectorLicenceLoader() {
            super(UsageType.USAGE_COLLECTOR, Map.of("USAGE_TYPE", "USAGE_COLLECTOR",
                "USAGE_COLLECTOR_PRINCIPAL", "usage", "USAGE_COLLECTOR_PASSWORD", "secret",
                "USAGE_SNAPSHOT_FREQUENCY", "500ms"));
        }
    }

    /**
     * A test licence loader whose licence makes the server a usage provider, taking a snapshot each half second,
     * with a collector on loopback.
     */
    public static final class ProviderLicenceLoader extends TestLicenceLoader {

        /**
         * Constructor.
         */
        public ProviderLicenceLoader() {
            super(UsageType.USAGE_PROVIDER, Map.of("USAGE_TYPE", "USAGE_PROVIDER",
                "USAGE_COLLECTOR_PRINCIPAL", "usage", "USAGE_COLLECTOR_PASSWORD", "secret",
                "USAGE_SNAPSHOT_FREQUENCY", "500ms", "USAGE_GRACE_PERIOD", "1d",
                "USAGE_COLLECTOR_URLS", "ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + TestServer.freePort()));
        }
    }

    /**
     * The usage consumer that the provider is given: it keeps the snapshots.
     */
    public static final class Consumer implements UsageConsumer {

        /**
         * Static because the server builds the consumer from the class name in the system
         * property, leaving the test no reference to it; the concurrent queue lets the test read
         * while the server adds.
         */
        static final Queue<String> SNAPSHOTS = new ConcurrentLinkedQueue<>();

        @Override
        public CompletableFuture<Void> snapshot(String json) {
            SNAPSHOTS.add(json);
            // Completes at once, since the snapshot is stored as soon as it is added.
            return CompletableFuture.completedFuture(null);
        }
    }
}
