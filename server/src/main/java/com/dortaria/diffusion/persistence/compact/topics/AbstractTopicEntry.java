package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * A mutable mapping from topic key to the last add topic record that
 * has effected it.
 */
@NotThreadSafe
abstract class AbstractTopicEntry implements TopicEntry {

    /**
     * Fixed at construction. remap replaces only the add record, so the path can change while the
     * specification stays the same.
     */
    private final InternalTopicSpecification<?> theSpecification;
    /**
     * Once set, this class never clears it.
     */
    private boolean removed;
    private AddTopicRecord theAddRecord;

    /**
     * Create a new one.
     *
     * @param addRecord     non-null add topic record to map path to
     * @param specification the topic specification
     */
    AbstractTopicEntry(AddTopicRecord addRecord, InternalTopicSpecification<?> specification) {
        theAddRecord = addRecord;
        theSpecification = specification;
    }

    @Override
    public void markRemoved() {
        removed = true;
    }

    @Override
    public final boolean isRemoved() {
        return removed;
    }

    @Override
    public final String getPath() {
        return theAddRecord.getPath();
    }

    @Override
    public final AddTopicRecord getAddRecord() {
        return theAddRecord;
    }

    @Override
    public final InternalTopicSpecification<?> getSpecification() {
        return theSpecification;
    }

    /**
     * getPath is read from the add record, so it changes with it.
     */
    @Override
    public final void remap(AddTopicRecord record) {
        // Just replace the value.
        theAddRecord = record;
    }
}
