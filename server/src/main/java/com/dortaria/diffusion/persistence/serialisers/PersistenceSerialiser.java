package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.persistence.file.FileVersion;

/**
 * Converts objects to and from the form in which they are persisted and
 * replicated.
 *
 * @param <T> the type of the objects
 */
public interface PersistenceSerialiser<T> {

    /**
     * @param object an object
     * @return its serialised form
     */
    SerialisedObject serialise(T object);

    /**
     * @param serialised a serialised form
     * @return the object
     * @throws SerialisedObjectException if the form cannot be restored
     */
    T deserialise(SerialisedObject serialised) throws SerialisedObjectException;

    /**
     * Converts a form read from a file of an earlier version.
     *
     * @param serialised the form as read
     * @param fileVersion the version of the file
     * @return the form of the current version
     */
    default SerialisedObject upgrade(SerialisedObject serialised, FileVersion fileVersion) {
        return serialised;
    }
}
