package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A list of persistence records, as sent between the servers of a cluster.
 */
@Immutable
public final class PersistenceRecords implements Iterable<PersistenceRecord> {

    private final List<PersistenceRecord> records;

    /**
     * Constructor.
     *
     * @param records the records; copied
     */
    public PersistenceRecords(List<? extends PersistenceRecord> records) {
        this.records = List.copyOf(records);
    }

    /** @return the records */
    public List<PersistenceRecord> getRecords() {
        return Collections.unmodifiableList(records);
    }

    /** @return the number of records */
    public int size() {
        return records.size();
    }

    @Override
    public Iterator<PersistenceRecord> iterator() {
        return records.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PersistenceRecords && records.equals(((PersistenceRecords) o).records);
    }

    @Override
    public int hashCode() {
        return records.hashCode();
    }

    @Override
    public String toString() {
        return "PersistenceRecords" + records;
    }
}
