package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Adds a serialised object to partition log 0 if the partition still has the expected generation and update.
 */
@Immutable
public final class AddSerialised implements EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> {

    private static final long serialVersionUID = 1L;

    private final int generation;
    private final int update;
    private final SerialisedObject object;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param object the object
     */
    public AddSerialised(int generation, int update, SerialisedObject object) {
        this.generation = generation;
        this.update = update;
        this.object = object;
    }

    @Override
    public PartitionLog.AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null) {
            return PartitionLog.AppendResult.NOT_OWNER;
        }
        final PartitionLog.AppendResult result = log.addSerialisedObject(generation, update, object);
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
     * @return the object
     */
    public SerialisedObject getObject() {
        return object;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + generation + ", " + update + ", " + object + ']';
    }
}
