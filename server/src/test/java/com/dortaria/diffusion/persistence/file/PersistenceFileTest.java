/*
 * Makes persistence files with a sequence, store id and state, creates them on disk, and lists
 * them through a glob like the store's. Each listed name is parsed back, sorted and compared with
 * the created files and their fields. Malformed names must throw IllegalArgumentException.
 */
package com.dortaria.diffusion.persistence.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The names of persistence files: formatted when a store creates a file, found by the store's
 * glob and parsed back when it lists its directory.
 */
class PersistenceFileTest {

    /**
     * "P_", two ten-digit numbers and a state letter C, U or A; names that create formats must fit
     * it, or the store would not list them.
     */
    private static final String ALL_FILES =
        "P_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]_[CUA]";

    @Test
    void createdFilesAreFoundByTheStoreGlobAndParsedBackInOrder(@TempDir Path directory) throws Exception {
        final List<PersistenceFile> created = List.of(
            PersistenceFile.create(directory, 12, 3, PersistenceFile.State.ACTIVE),
            PersistenceFile.create(directory, 2, 7, PersistenceFile.State.COMPACTED),
            PersistenceFile.create(directory, 12, 1, PersistenceFile.State.UNCOMPACTED));
        for (PersistenceFile file : created) {
            Files.createFile(file.getPath());
        }
        // State X fits none of the glob's letters, so this file is never listed or parsed.
        Files.createFile(directory.resolve("P_0000000001_0000000001_X"));

        final List<PersistenceFile> listed = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, ALL_FILES)) {
            stream.forEach(path -> listed.add(PersistenceFile.create(path)));
        }
        // After sorting, sequence 2 comes first, and of the two files with sequence 12, store id 1
        // comes before store id 3.
        listed.sort(PersistenceFile.COMPARATOR);

        assertEquals(List.of(created.get(1), created.get(2), created.get(0)), listed);
        final PersistenceFile first = listed.get(0);
        // Both numbers are zero-padded to ten digits: sequence 2 and store 7 in the compacted
        // state give this name.
        assertEquals("P_0000000002_0000000007_C", first.getFileName());
        assertEquals(2, first.getSequence());
        assertEquals(7, first.getStoreId());
        assertEquals(PersistenceFile.State.COMPACTED, first.getState());
        assertEquals(PersistenceFile.State.ACTIVE, listed.get(2).getState());
    }

    @Test
    void namesOfOtherFilesAreRefused() {
        // Refused names: an unknown state letter, unpadded numbers, a prefix other than P, and a
        // suffix after the state.
        for (String name : new String[] {"P_0000000001_0000000001_X", "P_1_1_A", "Q_0000000001_0000000001_A",
            "P_0000000001_0000000001_A.tmp"}) {
            assertThrows(IllegalArgumentException.class, () -> PersistenceFile.create(Path.of(name)), name);
        }
    }
}
