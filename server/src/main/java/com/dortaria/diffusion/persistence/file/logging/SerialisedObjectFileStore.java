package com.dortaria.diffusion.persistence.file.logging;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import java.util.List;
import java.util.function.Consumer;

/**
 * A file that stores serialised objects by key.
 *
 * @param <T> the type of the objects
 */
public interface SerialisedObjectFileStore<T> {

    /** Starts the store. */
    void start();

    /** @param object an object to add or replace */
    void add(T object);

    /** @param name the name of an object to remove */
    void remove(String name);

    /** @param consumer receives each stored object */
    void restore(Consumer<T> consumer);

    /** @return the stored objects in serialised form */
    List<SerialisedObject> getObjectsSnapshot();

    /** Stops the store. */
    void stop();
}
