package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.topic.TopicServices;

import java.io.IOException;

/**
 * An API that describes how to restore the persisted records (both the compacted and transient updates) into the topic
 * set.
 *
 */
public interface PersistenceRestorer {
    /**
     * Restore the {@link PersistenceRecordsIterator}'s content into {@link TopicServices}.
     *
     * @param topicServices {@link TopicServices TopicServices}
     * @param records records to restore
     * @throws IOException if error occurs parsing given records
     */
    void restore(TopicServices topicServices, PersistenceRecordsIterator records) throws IOException;
}
