package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;

/**
 * A representation of a topic
 */
public interface TopicEntry {

    /**
     * Mark this entry as removed
     */
    void markRemoved();

    /**
     * @return {@code true} if this entry has been removed
     */
    boolean isRemoved();

    /**
     * @return the path of the topic
     */
    String getPath();

    /**
     * @return the add record
     */
    AddTopicRecord getAddRecord();

    /**
     * @return the topic specification
     */
    TopicSpecification getSpecification();

    void remap(AddTopicRecord addRecord);
}
