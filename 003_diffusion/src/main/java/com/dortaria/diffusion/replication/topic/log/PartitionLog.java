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
import com.dortaria.diffusion.replication.topic.InMemoryPersistenceIterator;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A log of the compacted records and serialised objects of a partition,
 * versioned by a generation and an update number.
 */
@NotThreadSafe
public final class PartitionLog {

    private final transient PersistenceCompacter compacter;
    private final transient CompactionFailureHandler compactionFailureHandler;
    private final int partitionId;
    /**
     * The public constructor starts this at -1, so the first newGeneration(-1) yields 0.
     */
    private int generation;
    private int update;
    private boolean fileRecoveryComplete;
    private final SerialisedObjectContainer serialisedObjects;

    /**
     * Construct.
     *
     * @param partitionId               The partition Id.
     * @param compacterFactory          For compacting records in memory.
     * @param compactionFailureHandler  The error handler.
     */
    public PartitionLog(
            int partitionId,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler) {
        // With generation -1, the first newGeneration call with any lastKnownGeneration of -1 or
        // more gives a generation of at least 0.
        this(partitionId, -1, compacterFactory, compactionFailureHandler);
    }

    /**
     * Construct.
     *
     * @param partitionId               The partition Id.
     * @param generation                The generation.
     * @param compacterFactory          For compacting records in memory.
     * @param compactionFailureHandler  The error handler.
     */
    PartitionLog(
            int partitionId,
            int generation,
            PersistenceCompacterFactory compacterFactory,
            CompactionFailureHandler compactionFailureHandler) {

        // Starts with update 0, recovery not complete, no serialised objects and no initial
        // records.
        this(
                partitionId,
                generation,
                0,
                false,
                Collections.emptyList(),
                compacterFactory,
                compactionFailureHandler);
    }

    /**
     * Construct.
     *
     * @param partitionId               The partition Id.
     * @param generation                The generation.
     * @param update                    The update count.
     * @param fileRecoveryComplete      {@code true} if file system recovery is complete.
     * @param initialRecords            The initial set of records.
     * @param serialisedObjects         The serialised objects.
     * @param compacterFactory          For compacting records in memory.
     * @param compactionFailureHandler  The error handler.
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

        // The private constructor creates the compacter, so it must run before load below.
        this(
                partitionId,
                generation,
                update,
                fileRecoveryComplete,
                serialisedObjects,
                compacterFactory,
                compactionFailureHandler);

        // A load failure does not stop construction. The handler gets the initial records that
        // were passed in, not the compacted state, and the log is still returned.
        try {
            compacter.load(new InMemoryPersistenceIterator(initialRecords));
        }
        catch (PersistenceException | RuntimeException e) {
            I18nLogger.Translation message = I18nUtils.formatMessage("CLUSTERING_FAILED_TO_LOAD_PARTITION_LOG");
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
        // Each log gets its own compacter from the factory. It is never shared between logs.
        this.compacter = compacterFactory.newCompacter();
        this.compactionFailureHandler = compactionFailureHandler;
        this.partitionId = partitionId;
        this.serialisedObjects = new SerialisedObjectContainer(serialisedObjects);
    }

    /**
     * Append a record to the end of the log.
     * Returns NOT_OWNER if the expected generation does not match,
     * or UPDATE_CAS_FAILURE if the expected update does not match.
     *
     * @param expectedGeneration    The generation for which the event should be relevant.
     * @param expectedUpdate        The update number for this append.
     * @param record                The record.
     *
     * @return the result
     */
    public AppendResult append(
            int expectedGeneration,
            int expectedUpdate,
            PersistenceRecord record) {
        return update(expectedGeneration, expectedUpdate, () -> appendRecord(record));
    }

    /**
     * Append two records to the end of the log.
     * Returns NOT_OWNER if the expected generation does not match,
     * or UPDATE_CAS_FAILURE if the expected update does not match.
     *
     * @param expectedGeneration    The generation for which the event should be relevant.
     * @param expectedUpdate        The update number for this append.
     * @param record0                The record.
     * @param record1                The record.
     *
     * @return the result
     */
    public AppendResult append(
            int expectedGeneration,
            int expectedUpdate,
            PersistenceRecord record0,
            PersistenceRecord record1) {
        return update(expectedGeneration, expectedUpdate, () -> {
            appendRecord(record0);
            appendRecord(record1);
        });
    }

    /**
     * Append a number of records to the end of the log.
     * Returns NOT_OWNER if the expected generation does not match,
     * or UPDATE_CAS_FAILURE if the expected update does not match.
     *
     * @param expectedGeneration    The generation for which the event should be relevant.
     * @param expectedUpdate        The update number for this append.
     * @param newRecords            The collection of new records.
     *
     * @return the result
     */
    public AppendResult append(
            int expectedGeneration,
            int expectedUpdate,
            Collection<PersistenceRecord> newRecords) {
        return update(expectedGeneration, expectedUpdate, () -> newRecords.forEach(this::appendRecord));
    }

    /**
     * A compaction failure is not rethrown. The handler receives the records compacted so far, and
     * the enclosing update still returns SUCCESS with the update number already advanced.
     */
    private void appendRecord(PersistenceRecord record) {
        try {
            compacter.compact(record);
        }
        catch (PersistenceException | RuntimeException e) {
            I18nLogger.Translation message = I18nUtils.formatMessage("CLUSTERING_FAILED_TO_COMPACT_PARTITION_LOG");
            compactionFailureHandler.handleFailure(partitionId, compacter.compactedRecords(), e, message);
        }
    }

    /**
     * Mark file recovery complete and advance update.
     *
     * @param expectedGeneration The expected generation.
     * @param expectedUpdate The expected update.
     *
     * @return the result
     */
    public AppendResult markFileRecoveryComplete(
            int expectedGeneration,
            int expectedUpdate) {
        return update(expectedGeneration, expectedUpdate, () -> fileRecoveryComplete = true);
    }

    /**
     * Generation is checked before update, so a stale owner gets NOT_OWNER even if the update
     * number also differs. Each accepted call advances update by exactly one, however many records
     * it carries. For example, appending three records at update 5 leaves update 6. An empty
     * collection still advances it.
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
        // The counter advances before the action runs. If the action throws, the update number is
        // already used and the exception propagates.
        update++;
        action.run();
        return AppendResult.SUCCESS;
    }

    /**
     * @return The list of persistence records.
     */
    public List<PersistenceRecord> getRecords() {
        return compacter.compactedRecords();
    }

    /**
     * Add a serialised object.
     *
     * @param expectedGeneration    The expected generation.
     * @param expectedUpdate        The expected update.
     * @param object                The object.
     *
     * @return the result
     */
    public AppendResult addSerialisedObject(
            int expectedGeneration,
            int expectedUpdate,
            SerialisedObject object) {
        return update(expectedGeneration, expectedUpdate, () -> serialisedObjects.add(object));
    }

    /**
     * Remove a serialised object.
     *
     * @param expectedGeneration    The expected generation.
     * @param expectedUpdate        The expected update.
     * @param key                   The key.
     * @return {@link AppendResult} depending on whether the delete was successful.
     */
    public AppendResult removeSerialisedObject(
            int expectedGeneration,
            int expectedUpdate,
            SerialisedKey key) {
        return update(expectedGeneration, expectedUpdate, () -> serialisedObjects.remove(key));
    }

    /**
     * @return the serialised objects.
     */
    public SerialisedObjects getSerialisedObjects() {
        return new SerialisedObjects(
                serialisedObjects.getAll());
    }

    /**
     * Moves to a new generation, returning the new generation number. The new generation will be one greater than the
     * larger of the {@code lastKnownGeneration} and the current generation.
     *
     * @param lastKnownGeneration the last known generation
     *
     * @return the new generation.
     */
    public int newGeneration(int lastKnownGeneration) {
        // The update count restarts at 0 for every new generation. The new generation is strictly
        // greater than both inputs. For example, a current generation of 4 with
        // lastKnownGeneration 7 gives 8, and 9 with 7 gives 10.
        update = 0;
        generation = Math.max(lastKnownGeneration, generation) + 1;
        return generation;
    }

    /**
     * @return the generation number.
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return the update number.
     */
    public int getUpdate() {
        return update;
    }

    /**
     * @return the partition id.
     */
    int getPartitionId() {
        return partitionId;
    }

    /**
     * @return {@code true} if file recovery is complete,  {@code false} otherwise.
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    /**
     * Perform a range query.
     *
     * @param path The topic path.
     * @param query The query parameters.
     * @return the range query result.
     */
    public RangeQueryResult rangeQuery(String path, RangeQueryParameters query) {
        return compacter.rangeQuery(path, query);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal logs hash alike. The compacter and the failure
        // handler take no part, except through the compacted records.
        int result = generation;
        result = (31 * result) + partitionId;
        result = (31 * result) + update;
        result = (31 * result) + getRecords().hashCode();
        result = (31 * result) + serialisedObjects.hashCode();
        result = (31 * result) + Boolean.hashCode(fileRecoveryComplete);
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
        // Two logs are equal only if the partition, the versions, the recovery flag, the
        // serialised objects and the compacted records all match.
        return partitionId == other.partitionId
                && generation == other.generation
                && update == other.update
                && fileRecoveryComplete == other.fileRecoveryComplete
                && serialisedObjects.equals(other.serialisedObjects)
                && getRecords().equals(other.getRecords());
    }

    @Override
    public String toString() {
        // Records are left out, and only the serialised object count is shown, to keep the output
        // short.
        return "PartitionLog"
                + " partitionId=" + partitionId
                + " generation=" + generation
                + " update=" + update
                + " fileRecoveryComplete=" + fileRecoveryComplete
                + " serialised object count=" + serialisedObjects.size();
    }

    /**
     * The result of an append to the partition log.
     */
    public enum AppendResult {

        /**
         * The append was accepted.
         */
        SUCCESS,

        /**
         * The expected generation did not match the current generation.
         */
        NOT_OWNER,

        /**
         * The expected update number did not match the current update number.
         */
        UPDATE_CAS_FAILURE

    }

}
