package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Indexes the entries of a log file as it grows, to fetch ranges of them.
 */
public interface FileIndexer {

    /**
     * Index the entries added to the file since it was last indexed.
     */
    void performIndex();

    /**
     * Fetch a range of entries.
     *
     * @param request the request
     * @return the entries
     * @throws IOException if the file cannot be read
     */
    LogEntriesResponse fetchEntries(LogEntriesRequest request) throws IOException;

    /**
     * @return the path of the file
     */
    Path getPath();
}
