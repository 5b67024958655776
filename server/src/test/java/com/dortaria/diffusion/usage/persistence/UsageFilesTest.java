package com.dortaria.diffusion.usage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshot;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotType;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Usage files as the usage file system writes them, checked by {@link UsageFileValidator}, and the
 * recovery of files that an earlier run left in the active directory.
 */
class UsageFilesTest {

    @TempDir
    Path usageDirectory;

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
        start("crashed").write(snapshot(1)).get();
        start("empty");
        start("next");

        final List<Path> archived = UsageFilesImpl.listFiles(usageDirectory.resolve("archive"));
        assertEquals(1, archived.size());
        assertTrue(archived.get(0).getFileName().toString().endsWith("_crashed.ndjson_Invalid"));
        final List<Path> active = UsageFilesImpl.listFiles(usageDirectory.resolve("active"));
        assertEquals(1, active.size());
        assertTrue(active.get(0).getFileName().toString().endsWith("_next.ndjson"));
    }

    private UsageCollectorFileSystemImpl start(String instance) {
        final UsageCollectorFileSystemImpl fileSystem = new UsageCollectorFileSystemImpl(directories);
        fileSystem.setInstanceIdentifier(instance);
        fileSystem.setInstanceStartTime(1000L);
        fileSystem.start();
        return fileSystem;
    }

    private static CollectedUsageSnapshot snapshot(long number) {
        final SampleSnapshot samples = new SampleSnapshot(
            number, 2000L, SampleSnapshotType.SNAPSHOT_PERIODIC, Map.of("version", "1"), Map.of("sessions", 3L));
        return new CollectedUsageSnapshot("licence", "collector", 1000L, "server", number, 3000L,
            new UsageSnapshot(UsageType.NONE, "licence", "instance2", 500L, "server", samples), (byte) 1);
    }
}
