package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Records the usage snapshots of a collector, and those it collects, in
 * usage files.
 */
@ThreadSafe
public final class UsageCollectorFileSystemImpl extends AbstractUsageFileSystem implements UsageCollectorFileSystem {

    /**
     * Constructor.
     *
     * @param directories the server's directories
     */
    public UsageCollectorFileSystemImpl(Directories directories) {
        super(directories, UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper());
    }

    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot collectedUsageSnapshot) {
        return writeToFile(collectedUsageSnapshot);
    }
}
