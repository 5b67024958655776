package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Applies a change to a partition log if the partition still has the expected generation and update.
 *
 * @param <T> the type of the change's content, {@link Void} if it has none
 */
@Immutable
abstract class ConditionalLogUpdate<T> implements EntryProcessor<Integer, PartitionLog, PartitionLog.AppendResult> {

    private static final long serialVersionUID = 1L;

    private final int generation;
    private final int update;
    private final T content;

    ConditionalLogUpdate(int generation, int update, T content) {
        this.generation = generation;
        this.update = update;
        this.content = content;
    }

    /**
     * Applies the change to the log.
     *
     * @return the result of the change
     */
    abstract PartitionLog.AppendResult apply(PartitionLog log, int generation, int update, T content);

    @Override
    public final PartitionLog.AppendResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        if (log == null) {
            return PartitionLog.AppendResult.NOT_OWNER;
        }
        final PartitionLog.AppendResult result = apply(log, generation, update, content);
        if (result == PartitionLog.AppendResult.SUCCESS) {
            entry.setValue(log);
        }
        return result;
    }

    /**
     * @return the generation the partition must have
     */
    public final int getGeneration() {
        return generation;
    }

    /**
     * @return the update the partition log must have
     */
    public final int getUpdate() {
        return update;
    }

    final T content() {
        return content;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '[' + generation + ", " + update + (content == null ? "" : ", " + content) + ']';
    }
}
