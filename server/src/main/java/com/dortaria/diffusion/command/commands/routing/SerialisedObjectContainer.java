package com.dortaria.diffusion.command.commands.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * The current serialised objects, one for each key, in the order they were added.
 */
@NotThreadSafe
public final class SerialisedObjectContainer {

    private final Map<SerialisedKey, SerialisedObject> objects = new LinkedHashMap<>();

    /**
     * Constructor of an empty container.
     */
    public SerialisedObjectContainer() {
    }

    /**
     * Constructor.
     *
     * @param objects the objects, in order; a later object replaces an earlier one of its key
     */
    public SerialisedObjectContainer(Collection<SerialisedObject> objects) {
        objects.forEach(this::add);
    }

    /**
     * Adds an object, replacing any of the same key. A whole security store replaces the
     * updates of the same name.
     *
     * @param object the object
     */
    public void add(SerialisedObject object) {
        if (object.getType() == SerialisedKey.Type.SECURITY_STORE) {
            objects.remove(new SerialisedKey(SerialisedKey.Type.SECURITY_STORE_UPDATE, object.getName()));
        }
        objects.remove(object.getKey());
        objects.put(object.getKey(), object);
    }

    /**
     * Removes the object of a key.
     *
     * @param key the key
     */
    public void remove(SerialisedKey key) {
        objects.remove(key);
    }

    /**
     * Removes every object.
     */
    public void clear() {
        objects.clear();
    }

    /**
     * @return the number of objects
     */
    public int size() {
        return objects.size();
    }

    /**
     * @return the objects, in the order they were added
     */
    public List<SerialisedObject> getAll() {
        return new ArrayList<>(objects.values());
    }

    /**
     * @return the security stores, then their updates
     */
    public List<SerialisedObject> getSecurityStores() {
        final List<SerialisedObject> result = ofType(SerialisedKey.Type.SECURITY_STORE);
        result.addAll(ofType(SerialisedKey.Type.SECURITY_STORE_UPDATE));
        return result;
    }

    /**
     * @return the topic views
     */
    public List<SerialisedObject> getTopicViews() {
        return ofType(SerialisedKey.Type.TOPIC_VIEW);
    }

    /**
     * @return the objects that are neither part of a security store nor topic views
     */
    public List<SerialisedObject> getOthers() {
        return objects.values().stream()
            .filter(o -> o.getType() != SerialisedKey.Type.SECURITY_STORE &&
                o.getType() != SerialisedKey.Type.SECURITY_STORE_UPDATE &&
                o.getType() != SerialisedKey.Type.TOPIC_VIEW)
            .collect(Collectors.toList());
    }

    private List<SerialisedObject> ofType(SerialisedKey.Type type) {
        return objects.values().stream().filter(o -> o.getType() == type).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SerialisedObjectContainer &&
            getAll().equals(((SerialisedObjectContainer) obj).getAll());
    }

    @Override
    public int hashCode() {
        return objects.hashCode();
    }

    @Override
    public String toString() {
        return "SerialisedObjectContainer" + objects.keySet();
    }
}
