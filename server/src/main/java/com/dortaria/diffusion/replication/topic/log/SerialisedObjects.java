/*
 * Holds the serialised objects kept in partition log 0 as an unmodifiable list, with equality and
 * hash code taken from the list contents.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The serialised objects held by partition log 0.
 */
@Immutable
public final class SerialisedObjects {

    private final List<SerialisedObject> objects;

    /**
     * Constructor.
     *
     * @param objects the objects
     */
    public SerialisedObjects(List<SerialisedObject> objects) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // show here. It throws NullPointerException if the list or any element is null.
        this.objects = List.copyOf(objects);
    }

    /**
     * @return the objects
     */
    public List<SerialisedObject> getAll() {
        return objects;
    }

    @Override
    public boolean equals(Object o) {
        // This returns false for null or any other type, and is otherwise true only for equal
        // lists in the same order.
        return o instanceof SerialisedObjects && objects.equals(((SerialisedObjects) o).objects);
    }

    @Override
    public int hashCode() {
        return objects.hashCode();
    }

    @Override
    public String toString() {
        return "SerialisedObjects" + objects;
    }
}
