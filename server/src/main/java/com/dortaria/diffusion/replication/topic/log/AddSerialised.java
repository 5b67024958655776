package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import net.jcip.annotations.Immutable;

/**
 * Adds a serialised object to partition log 0 if the partition still has the expected generation and update.
 */
@Immutable
public final class AddSerialised extends ConditionalLogUpdate<SerialisedObject> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param generation the generation the partition must have
     * @param update the update the partition log must have
     * @param object the object
     */
    public AddSerialised(int generation, int update, SerialisedObject object) {
        super(generation, update, object);
    }

    @Override
    PartitionLog.AppendResult apply(PartitionLog log, int generation, int update, SerialisedObject content) {
        return log.addSerialisedObject(generation, update, content);
    }

    /**
     * @return the object
     */
    public SerialisedObject getObject() {
        return content();
    }
}
