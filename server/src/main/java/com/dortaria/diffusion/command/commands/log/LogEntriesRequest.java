package com.dortaria.diffusion.command.commands.log;

import net.jcip.annotations.Immutable;

/**
 * A request for entries of the server log: a number of entries from a first one.
 */
@Immutable
public final class LogEntriesRequest {

    private final long firstEntry;
    private final long entryCount;

    /**
     * Constructor.
     *
     * @param firstEntry the first entry
     * @param entryCount the entry count
     */
    public LogEntriesRequest(long firstEntry, long entryCount) {
        this.firstEntry = firstEntry;
        this.entryCount = entryCount;
    }

    /**
     * @return the first entry
     */
    public long getFirstEntry() {
        return firstEntry;
    }

    /**
     * @return the entry count
     */
    public long getEntryCount() {
        return entryCount;
    }

    @Override
    public String toString() {
        return "LogEntriesRequest[" + "firstEntry=" + firstEntry + ", " + "entryCount=" + entryCount + ']';
    }
}
