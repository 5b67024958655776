package com.dortaria.diffusion.journal;

import java.util.Map;

/**
 * Something that can describe itself for the action journal.
 */
public interface Journable {

    /**
     * @return the context to record in the journal for this object
     */
    Map<String, Object> getJournableContext();
}
