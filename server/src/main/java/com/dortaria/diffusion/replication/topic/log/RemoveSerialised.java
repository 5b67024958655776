package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Removes a serialised object from partition log 0 if the partition still has the expected generation and update.
 */
@Immutable
public final class RemoveSerialised implements EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> {

    private static final long serialVersionUID = 1L;

    private final int generation;
    private final int update;
    private final SerialisedKey key;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param key the key of the object
     */
    public RemoveSerialised(int generation, int update, SerialisedKey key) {
        this.generation = generation;
        this.update = update;
        this.key = key;
    }

    @Override
    public PartitionLog.AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null) {
            return PartitionLog.AppendResult.NOT_OWNER;
        }
        final PartitionLog.AppendResult result = log.removeSerialisedObject(generation, update, key);
        if (result == PartitionLog.AppendResult.SUCCESS) {
            entry.setValue(log);
        }
        return result;
    }

    /**
     * @return the generation the partition must have
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return the update the partition log must have
     */
    public int getUpdate() {
        return update;
    }

    /**
     * @return the key of the object
     */
    public SerialisedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + generation + ", " + update + ", " + key + ']';
    }
}
