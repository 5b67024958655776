package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Entries of the server log, with the log file they came from and the number of entries it holds.
 */
@Immutable
public final class LogEntriesResponse {

    private final long firstEntry;
    private final long entryCount;
    private final int fileId;
    private final int totalEntries;
    private final long firstLineNumber;
    private final IBytes entries;

    /**
     * Constructor.
     *
     * @param firstEntry the first entry
     * @param entryCount the entry count
     * @param fileId the file id
     * @param totalEntries the total entries
     * @param firstLineNumber the first line number
     * @param entries the entries
     */
    public LogEntriesResponse(long firstEntry, long entryCount, int fileId, int totalEntries, long firstLineNumber, IBytes entries) {
        this.firstEntry = firstEntry;
        this.entryCount = entryCount;
        this.fileId = fileId;
        this.totalEntries = totalEntries;
        this.firstLineNumber = firstLineNumber;
        this.entries = entries;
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

    /**
     * @return the file id
     */
    public int getFileId() {
        return fileId;
    }

    /**
     * @return the total entries
     */
    public int getTotalEntries() {
        return totalEntries;
    }

    /**
     * @return the first line number
     */
    public long getFirstLineNumber() {
        return firstLineNumber;
    }

    /**
     * @return the entries
     */
    public IBytes getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return "LogEntriesResponse[" + "firstEntry=" + firstEntry + ", " + "entryCount=" + entryCount + ", " + "fileId=" + fileId + ", " + "totalEntries=" + totalEntries + ", " + "firstLineNumber=" + firstLineNumber + ", " + "entries=" + entries + ']';
    }
}
