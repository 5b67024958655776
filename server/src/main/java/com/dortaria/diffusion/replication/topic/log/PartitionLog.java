package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionResult;
import com.dortaria.diffusion.replication.topic.InMemoryPersistenceIterator;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Operation log for a single partition.
 * <p>
 * Updates are protected by an optimistic update generation counter - this is used by {@link #append append}
 * to detect instances where two attempts are being made to append the same log update. This is only possible
 * while a given generation holds the partition.
 * <p>
 * Partition ownership generation changes detect the case where more than one node has been considered
 * the owner of the partition (e.g. after reallocation).
 */
@NotThreadSafe
public final class PartitionLog {

    /**
     * Outcome of every guarded update. Only SUCCESS means the action ran and the update counter
     * advanced.
     */
    public enum AppendResult {

        /**
         * Indicates that the append succeeded.
         */
        SUCCESS,

        /**
         * Indicates that the append failed because the partition has been reassigned.
         */
        NOT_OWNER,

        /**
         * Indicates that the append failed because the update generation did not match what was expected.
         */
        UPDATE_CAS_FAILURE
    }

    private final transient PersistenceCompacter compacter;
    private final transient CompactionFailureHandler compactionFailureHandler;
    private final int partitionId;
    private int generation;
    private int update;
    /**
     * Not written by PartitionLogSerialiser, so a log read back always has merging false.
     */
    private transient boolean merging;
    private boolean fileRecoveryComplete;

    private final SerialisedObjectContainer serialisedObjects;

    /**
     * Constructor.
     *
     * @param partitionId the ID of this partition
     * @param compacterFactory the factory for creating the {@link PersistenceCompacter})
     * @param compactionFailureHandler the handler for any errors during compaction or loading.
     */
    public PartitionLog(int partitionId, PersistenceCompacterFactory compacterFactory, CompactionFailureHandler compactionFailureHandler) {
        // Starting at -1 means the first newGeneration(-1) claims generation 0.
        this(partitionId, -1, compacterFactory, compactionFailureHandler);
    }

    PartitionLog(int partitionId, int generation, PersistenceCompacterFactory compacterFactory, CompactionFailureHandler compactionFailureHandler) {
        // A fresh log has update 0, no records, no serialised objects and file recovery not
        // complete.
        this(partitionId, generation, 0, false, Collections.emptyList(), compacterFactory, compactionFailureHandler);
    }

    /**
     * Create a partition log, initialised with an in-memory persistence iterator containing compacted records.
     *
     * @param partitionId the ID of this partition
     * @param generation the generation
     * @param update the update
     * @param fileRecoveryComplete whether replicated file recovery has happened on this partition
     * @param initialRecords initialised with an in-memory persistence iterator containing compacted records
     * @param serialisedObjects the serialised objects
     * @param compacterFactory the factory for creating the {@link PersistenceCompacter})
     * @param compactionFailureHandler the handler for any errors during compaction or loading.
     */
    PartitionLog(
        int partitionId,
        int generation,
        int update,
        boolean fileRecoveryComplete,
        List<PersistenceRecord> initialRecords,
        Collection<SerialisedObject> serialisedObjects,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {
        // Delegating first creates the compacter before the initial records are loaded into it.
        this(partitionId, generation, update, fileRecoveryComplete, serialisedObjects, compacterFactory, compactionFailureHandler);
        try {
            // A load failure does not propagate. The handler gets the initial records to dump and
            // requests shutdown, and construction still completes.
            compacter.load(new InMemoryPersistenceIterator(initialRecords));
        } catch (IOException | RuntimeException e) {
            final I18nLogger.Translation message =
                I18nUtils.formatMessage("CLUSTERING_FAILED_TO_LOAD_PARTITION_LOG");
            compactionFailureHandler.handleFailure(partitionId, initialRecords, e, message);
        }
    }

    private PartitionLog(
        int partitionId,
        int generation,
        int update,
        boolean fileRecoveryComplete,
        Collection<SerialisedObject> serialisedObjects,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler compactionFailureHandler) {

        this.generation = generation;
        this.update = update;
        this.fileRecoveryComplete = fileRecoveryComplete;
        this.compacter = compacterFactory.newCompacter();
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionId = partitionId;
        this.serialisedObjects = new SerialisedObjectContainer(serialisedObjects);
    }

    /**
     * Appends a new record to the log and compacts the log.
     *
     * @param expectedGeneration the previous claimed generation
     * @param expectedUpdate the previous update generation
     * @param record the record to append
     * @return the result of the append operation
     */
    public AppendResult append(int expectedGeneration, int expectedUpdate, PersistenceRecord record) {
        // Compaction failures are handled inside appendRecord, so a matching generation and update
        // always yields SUCCESS.
        return update(expectedGeneration, expectedUpdate, () -> appendRecord(record));
    }

    /**
     * Appends two records to the log and compacts the log.
     * <p>
     * The append is made under a single update - either both records appended or neither.
     *
     * @param expectedGeneration the previous claimed generation
     * @param expectedUpdate the previous update generation
     * @param record0 first record to append
     * @param record1 second record to append
     * @return the result of the append operation
     */
    public AppendResult append(
        int expectedGeneration,
        int expectedUpdate,
        PersistenceRecord record0,
        PersistenceRecord record1) {
        return update(
            expectedGeneration,
            expectedUpdate,
            () -> {
                appendRecord(record0);
                appendRecord(record1);
            });
    }

    /**
     * Appends new records to the log and compacts the log.
     *
     * @param expectedGeneration the previous claimed generation
     * @param expectedUpdate the previous update generation
     * @param records the records to append
     * @return the result of the append operation
     */
    public AppendResult append(
        int expectedGeneration,
        int expectedUpdate,
        Collection<PersistenceRecord> records) {
        return update(
            expectedGeneration,
            expectedUpdate,
            () -> records.forEach(this::appendRecord));
    }

    /**
     * Appends a record, invoking the compaction failure handler on failure.
     * @param record the record to append
     */
    private void appendRecord(PersistenceRecord record) {
        try {
            compacter.compact(record);
        } catch (PersistenceException | RuntimeException e) {
            final I18nLogger.Translation message =
                I18nUtils.formatMessage("CLUSTERING_FAILED_TO_COMPACT_PARTITION_LOG");
            compactionFailureHandler.handleFailure(partitionId, compacter.compactedRecords(), e, message);
        }
    }

    /**
     * Marks this partition as having completed file recovery. This requires a special append rather than writing
     * a PersistenceRecord to the log.
     *
     * @param expectedGeneration the previous claimed generation
     * @param expectedUpdate the previous update generation
     * @return the result of the append operation
     */
    public AppendResult markFileRecoveryComplete(int expectedGeneration, int expectedUpdate) {
        // Goes through the same generation and update check, so it consumes an update like an
        // append.
        return update(
            expectedGeneration,
            expectedUpdate,
            () -> fileRecoveryComplete = true);
    }

    /**
     * Generation is checked before update, so a stale owner always gets NOT_OWNER even when its
     * update happens to match. Example: at generation 3, update 5, append(3, 5, r) succeeds and
     * leaves update 6. A retry with (3, 5) then gets UPDATE_CAS_FAILURE.
     */
    private AppendResult update(
        int expectedGeneration,
        int expectedUpdate,
        Runnable action) {

        if (expectedGeneration != generation) {
            return AppendResult.NOT_OWNER;
        }
        if (expectedUpdate != update) {
            return AppendResult.UPDATE_CAS_FAILURE;
        }

        // The counter advances before the action runs, so it has already moved if the action
        // throws.
        update++;
        action.run();

        return AppendResult.SUCCESS;
    }

    /**
     * Returns the compacted log records.
     *
     * @return the log as a list of records
     */
    public List<PersistenceRecord> getRecords() {
        return compacter.compactedRecords();
    }

    /**
     * Adds a serialised object to the serialised object set.
     *
     * @param expectedGeneration the expected generation
     * @param expectedUpdate the expected update sequence
     * @param object the object to add
     * @return the result of the append operation
     */
    public AppendResult addSerialisedObject(
        int expectedGeneration,
        int expectedUpdate,
        SerialisedObject object) {
        return update(
            expectedGeneration,
            expectedUpdate,
            () -> serialisedObjects.add(object));
    }

    /**
     * Removes a serialised object from the serialised object set.
     *
     * @param expectedGeneration the expected generation
     * @param expectedUpdate the expected update sequence
     * @param key the key of the SerialisedObject to remove
     * @return the result of the append operation
     */
    public AppendResult removeSerialisedObject(
        int expectedGeneration,
        int expectedUpdate,
        SerialisedKey key) {
        return update(
            expectedGeneration,
            expectedUpdate,
            () -> serialisedObjects.remove(key));
    }

    /**
     * Gets the serialised objects on this partition.
     *
     * @return the object set
     */
    public SerialisedObjects getSerialisedObjects() {
        // Returns a new wrapper on every call.
        return new SerialisedObjects(serialisedObjects.getAll());
    }

    /**
     * Records that a new node is the owner of this partition.
     *
     * @param lastKnownGeneration a last-known generation (e.g. from another replica) supplied
     *  by the new owner
     * @return the claimed generation
     */
    public ClaimPartitionResult newGeneration(int lastKnownGeneration) {
        // The result is always above both inputs. Example: current 4 with last-known 6 gives 7,
        // and with last-known 2 gives 5.
        generation = Math.max(lastKnownGeneration, generation) + 1;
        update = 0;
        merging = false;

        return new ClaimPartitionResult(generation, fileRecoveryComplete);
    }

    /**
     * @return the partition ownership generation
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return the current update generation
     */
    public int getUpdate() {
        return update;
    }

    /**
     * @return the partition ID
     */
    int getPartitionId() {
        return partitionId;
    }

    /**
     * @return true if replicated file recovery is complete
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    public RangeQueryResult rangeQuery(String path, RangeQueryParameters query) {
        return compacter.rangeQuery(path, query);
    }

    /**
     * Marks this partition as merging - so that partitions can be reclaimed after a split-brain merge.
     */
    public void setMerging() {
        // Stays set until the next newGeneration.
        merging = true;
    }

    public boolean isMerging() {
        return merging;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including merging, so the two stay consistent.
        int result = generation;
        result = 31 * result + partitionId;
        result = 31 * result + update;
        result = 31 * result + getRecords().hashCode();
        result = 31 * result + serialisedObjects.hashCode();
        result = 31 * result + Boolean.hashCode(fileRecoveryComplete);
        result = 31 * result + Boolean.hashCode(merging);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PartitionLog)) {
            return false;
        }
        PartitionLog other = (PartitionLog) o;
        // merging takes part, so two logs with identical persisted state are unequal while only
        // one is marked merging.
        return partitionId == other.partitionId
            && generation == other.generation
            && update == other.update
            && fileRecoveryComplete == other.fileRecoveryComplete
            && merging == other.merging
            && serialisedObjects.equals(other.serialisedObjects)
            && getRecords().equals(other.getRecords());
    }

    @Override
    public String toString() {
        // Records are omitted and only the serialised object count is shown.
        return "PartitionLog partitionId="
            + partitionId
            + " generation="
            + generation
            + " update="
            + update
            + " fileRecoveryComplete="
            + fileRecoveryComplete
            + " serialised object count="
            + serialisedObjects.size()
            + " merging="
            + merging;
    }
}
