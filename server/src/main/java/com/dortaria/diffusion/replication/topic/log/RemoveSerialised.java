package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;

import net.jcip.annotations.Immutable;

/**
 * Removes a serialised object from partition log 0 if the partition still has the expected generation and update.
 */
@Immutable
public final class RemoveSerialised extends ConditionalLogUpdate<SerialisedKey> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param key the key of the object
     */
    public RemoveSerialised(int generation, int update, SerialisedKey key) {
        super(generation, update, key);
    }

    @Override
    PartitionLog.AppendResult apply(PartitionLog log, int generation, int update, SerialisedKey content) {
        return log.removeSerialisedObject(generation, update, content);
    }

    /**
     * @return the key of the object
     */
    public SerialisedKey getKey() {
        return content();
    }
}
