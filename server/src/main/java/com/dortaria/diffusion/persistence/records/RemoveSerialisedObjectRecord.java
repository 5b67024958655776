package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Records the removal of a serialised object.
 */
@Immutable
public final class RemoveSerialisedObjectRecord implements SerialisedObjectRecord {

    private final SerialisedKey key;

    /**
     * Constructor.
     *
     * @param key the key of the removed object
     */
    public RemoveSerialisedObjectRecord(SerialisedKey key) {
        this.key = Objects.requireNonNull(key);
    }

    @Override
    public FileRecord.Type getType() {
        return FileRecord.Type.REMOVE_SERIALISED_OBJECT;
    }

    /** @return the key of the removed object */
    public SerialisedKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RemoveSerialisedObjectRecord && key.equals(((RemoveSerialisedObjectRecord) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "RemoveSerialisedObjectRecord [Key=" + key + ']';
    }
}
