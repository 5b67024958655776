package com.dortaria.diffusion.usage.persistence;

import java.io.IOException;

/**
 * The directories of the usage files: the active file is written in one,
 * and full files are archived to another.
 */
public interface UsageFiles {

    /**
     * Archive the valid files left in the active directory by an earlier
     * run, and remove the empty ones.
     */
    void recoverActiveDirectory();

    /**
     * @param fileName the name of a new active file
     * @return the writer of the file
     * @throws IOException if the file cannot be created
     */
    UsageFileWriter createActiveFileWriter(String fileName) throws IOException;

    /**
     * Move a closed active file to the archive directory.
     *
     * @param fileWriter the writer of the file
     */
    void archiveActiveFile(UsageFileWriter fileWriter);
}
