package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import net.jcip.annotations.Immutable;

/**
 * Records the addition of a serialised object with a type and a name. The
 * new object replaces any existing object of the same type and name.
 */
@Immutable
public final class AddSerialisedObjectRecord implements SerialisedObjectRecord {

    /**
     * Equality and hash code depend only on this object, so two records carrying equal serialised
     * objects are equal.
     */
    private final SerialisedObject theSerialisedObject;

    /**
     * Form an AddSerialisedObjectRecord with the given object.
     */
    public AddSerialisedObjectRecord(SerialisedObject serialisedObject) {
        // Must not be null: hashCode, equals and the store's key lookup all dereference it.
        theSerialisedObject = serialisedObject;
    }

    @Override
    public FileRecord.Type getType() {
        return FileRecord.Type.ADD_SERIALISED_OBJECT;
    }

    public SerialisedObject getSerialisedObject() {
        return theSerialisedObject;
    }

    @Override
    public int hashCode() {
        return theSerialisedObject.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AddSerialisedObjectRecord other = (AddSerialisedObjectRecord) obj;

        return theSerialisedObject.equals(other.theSerialisedObject);
    }

    @Override
    public String toString() {
        return "AddSerialisedObjectRecord [Serialised=" + theSerialisedObject + ']';
    }
}
