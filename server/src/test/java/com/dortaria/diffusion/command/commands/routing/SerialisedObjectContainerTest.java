/*
 * Builds a SerialisedObjectContainer from a list of objects and checks which objects it keeps, in
 * what order, under each view, and how remove and add change it.
 */
package com.dortaria.diffusion.command.commands.routing;

import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.METRIC_ALERT;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.SECURITY_STORE;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.SECURITY_STORE_UPDATE;
import static com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type.TOPIC_VIEW;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The serialised objects a partition log and a cluster recovery keep: the latest of each key, in
 * the order they were added.
 */
class SerialisedObjectContainerTest {

    /**
     * Each object gets a distinct one-byte content, so objects with the same key can still be told
     * apart.
     */
    private static SerialisedObject object(SerialisedKey.Type type, String name, int content) {
        return new SerialisedObject(
            new SerialisedKey(type, name), "creator", IBytes.toIBytes(new byte[] {(byte) content}));
    }

    @Test
    void latestOfEachKeyInOrderAndWholeStoreReplacesItsUpdates() {
        final SerialisedObject view1 = object(TOPIC_VIEW, "v", 1);
        final SerialisedObject alert = object(METRIC_ALERT, "m", 2);
        final SerialisedObject view2 = object(TOPIC_VIEW, "v", 3);
        final SerialisedObject update = object(SECURITY_STORE_UPDATE, "s", 4);
        final SerialisedObject otherUpdate = object(SECURITY_STORE_UPDATE, "t", 5);
        final SerialisedObject store = object(SECURITY_STORE, "s", 6);
        final SerialisedObjectContainer container =
            new SerialisedObjectContainer(List.of(view1, alert, update, otherUpdate, view2, store));

        // view2 replaces view1 and takes its later place; store replaces update, which has the
        // same name, but not otherUpdate.
        assertEquals(List.of(alert, otherUpdate, view2, store), container.getAll());
        assertEquals(List.of(view2), container.getTopicViews());
        assertEquals(List.of(alert), container.getOthers());
        // The whole store comes ahead of the update kept for another name.
        assertEquals(List.of(store, otherUpdate), container.getSecurityStores());

        container.remove(new SerialisedKey(METRIC_ALERT, "m"));
        // An update added after its store is kept, and the result equals a container built from
        // the list in that order.
        container.add(update);
        assertEquals(new SerialisedObjectContainer(List.of(otherUpdate, view2, store, update)), container);
    }
}
