package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.io.IOException;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * An iterator that provides records from one or more {@link PersistenceFile}s.
 */
@NotThreadSafe
public final class PersistenceFilesIterator implements PersistenceRecordsIterator {
    /**
     * Files are read in list order, one open reader at a time; theCurrentFileIndex is the file
     * being read or next to be opened.
     */
    private final List<PersistenceFile> theFiles;
    private final FileRecordReaderFactory<PersistenceRecord> theReaderFactory;
    private int theCurrentFileIndex;
    private FileRecordReader<PersistenceRecord> theCurrentFileReader;
    private PersistenceRecord theNextRecord;

    /** Iteration mode used when the next file reader is created. */
    private Mode nextIterationMode = Mode.ALL_RECORDS;

    /** Index of file from which last record was read */
    private int theLastReturnedFileIndex = -1;

    /**
     * If true, the {@link #isLastRecordAlreadyCompacted} method always returns false.
     */
    private final boolean theSuppressAlreadyCompacted;

    /**
     * Constructor.
     *
     * @param files The files from which to read.
     * @param readerFactory The reader factory that knows how to read a {@link PersistenceRecord}
     */
    public PersistenceFilesIterator(List<PersistenceFile> files,
                                    FileRecordReaderFactory<PersistenceRecord> readerFactory) {
        this(files, readerFactory, false);
    }

    /**
     * Constructor.
     *
     * @param files The files from which to read.
     * @param readerFactory The reader factory that knows how to read a {@link PersistenceRecord}
     * @param suppressAlreadyCompacted If true then the {@link #isLastRecordAlreadyCompacted()} will always
     *    return false.
     */
    public PersistenceFilesIterator(List<PersistenceFile> files,
                                    FileRecordReaderFactory<PersistenceRecord> readerFactory,
                                    boolean suppressAlreadyCompacted) {
        theFiles = files;
        theReaderFactory = readerFactory;
        theCurrentFileIndex = 0;
        theCurrentFileReader = null;
        theNextRecord = null;
        theSuppressAlreadyCompacted = suppressAlreadyCompacted;
    }

    @Override
    public boolean hasNext() throws IOException {
        // A record read ahead is kept until next() takes it, so repeated hasNext() calls never
        // skip records.
        if (theNextRecord == null) {
            if (theCurrentFileReader == null) {
                if (theCurrentFileIndex >= theFiles.size()) {
                    return false;
                }
                // Readers are opened lazily using the mode from the most recent reset, so a mode
                // change takes effect from the first file onwards.
                theCurrentFileReader =
                    theReaderFactory.createFileReader(theFiles.get(theCurrentFileIndex).getPath(),
                                                      nextIterationMode,
                                                      SUPPRESSED_RECORD);
            }

            theNextRecord = theCurrentFileReader.readNext();
            // End of this file: release its reader before moving on. The recursion skips empty
            // files, one call per consecutive empty file.
            if (theNextRecord == null) {
                theCurrentFileReader.close();
                theCurrentFileReader = null;
                ++theCurrentFileIndex;
                return hasNext();
            }
        }

        return true;
    }

    @Override
    public PersistenceRecord next() throws IOException {
        boolean hasNext = hasNext();
        PersistenceRecord record = theNextRecord;
        if (!hasNext || record == null) {
            throw new IOException("No more records");
        }
        theNextRecord = null;
        // The index is only advanced by a later hasNext(), so it still names the file this record
        // came from.
        theLastReturnedFileIndex = theCurrentFileIndex;
        return record;
    }

    @Override
    public void reset() throws IOException {
        reset(Mode.ALL_RECORDS);
    }

    @Override
    public void reset(Mode mode) throws IOException {
        nextIterationMode = mode;
        // The mode stays in force for every later file until the next reset; reset() restores
        // ALL_RECORDS.
        close();
    }

    @Override
    public void close() throws IOException {
        // After close the iterator can be used again and starts from the first file.
        theCurrentFileIndex = 0;
        theLastReturnedFileIndex = -1;
        theNextRecord = null;
        if (theCurrentFileReader != null) {
            theCurrentFileReader.close();
            theCurrentFileReader = null;
        }
    }

    @Override
    public boolean isLastRecordAlreadyCompacted() {
        // Only the first file can be in the compacted state. This is false before any next() and
        // after reset or close, because the index is then -1.
        return !theSuppressAlreadyCompacted
               && theLastReturnedFileIndex == 0
               && !theFiles.isEmpty()
               && theFiles.get(0).getState() == PersistenceFile.State.COMPACTED;
    }

}
