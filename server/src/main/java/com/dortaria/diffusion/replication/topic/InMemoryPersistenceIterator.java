package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * Iterates over persistence records held in memory.
 */
@NotThreadSafe
public final class InMemoryPersistenceIterator implements PersistenceRecordsIterator {

    private final Iterable<? extends PersistenceRecord> records;
    private Iterator<? extends PersistenceRecord> iterator;

    /**
     * Constructor.
     *
     * @param records the records
     */
    public InMemoryPersistenceIterator(Iterable<? extends PersistenceRecord> records) {
        this.records = records;
        this.iterator = records.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public PersistenceRecord next() {
        return iterator.next();
    }

    @Override
    public void reset() {
        iterator = records.iterator();
    }

    @Override
    public void close() {
        // The records are in memory, so there is nothing to release.
    }
}
