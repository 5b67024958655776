package com.dortaria.diffusion.licence.monitor;

import java.io.IOException;
import java.util.List;

/**
 * Interface covering the ways to store monitor info for licence compliance.
 */
public interface LicenceMonitor {
    /**
     * Appends a new row of data, followed by a hash chained to the hash of
     * the previous row.
     * 
     * @param data the data to write
     */
    void append(String data);

    /**
     * Reads the data rows. Throws an IOException if any hashes don't match.
     * 
     * @throws IOException
     */
    List readEntries() throws IOException;
}
