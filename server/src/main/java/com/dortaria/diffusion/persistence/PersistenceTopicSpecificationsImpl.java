/*
 * Gives each distinct specification a number the first time it is put, and the same positive
 * number after that. Synchronization keeps the lookup, numbering and insertion atomic.
 */
package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Numbers topic specifications from 1 in the order they are first put.
 */
@ThreadSafe
public final class PersistenceTopicSpecificationsImpl implements PersistenceTopicSpecifications {

    @GuardedBy("this")
    private final Map<InternalTopicSpecification<?>, Integer> numbers = new HashMap<>();

    @Override
    public synchronized int put(InternalTopicSpecification<?> specification) {
        final Integer existing = numbers.get(specification);
        if (existing != null) {
            return existing;
        }
        // Entries are never removed, so size plus one is always unused. For example, the first new
        // specification gets 1 and the call returns -1, and a later equal specification gets 1.
        final int number = numbers.size() + 1;
        numbers.put(specification, number);
        return -number;
    }
}
