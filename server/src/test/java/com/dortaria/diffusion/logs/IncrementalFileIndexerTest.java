/*
 * Indexes a two-line log and fetches one entry, then rewrites the file and repeats the same fetch,
 * which must now return nothing because the indexed entry no longer matches what is on disk.
 */
package com.dortaria.diffusion.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entries fetched from an indexed log.
 */
class IncrementalFileIndexerTest {

    @TempDir
    Path dir;

    @Test
    void aSingleEntryChangedOnDiskSinceIndexingIsNotReturned() throws Exception {
        final Path log = dir.resolve("server.log");
        Files.writeString(log, "a|INFO|one\nb|INFO|two\n");
        final FileIndexer indexer = IncrementalFileIndexer.forPath(log);
        indexer.performIndex();
        assertEquals(1, indexer.fetchEntries(new LogEntriesRequest(1, 1)).getEntryCount());

        // INFO and WARN have equal lengths, so the file keeps its size and line offsets and only
        // the content differs.
        Files.writeString(log, "a|INFO|one\nb|WARN|two\n");

        assertEquals(0, indexer.fetchEntries(new LogEntriesRequest(1, 1)).getEntryCount());
    }
}
