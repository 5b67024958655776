package com.dortaria.diffusion.journal.registry;

import java.util.Collection;

/**
 * Knows which journable actions have journaling enabled.
 */
public interface JournableActionRegistry {

    /**
     * @param actionId the action identifier
     * @return whether journaling of the action is enabled
     */
    boolean isActionJournalingEnabled(int actionId);

    /**
     * @param actionId the action identifier
     * @return the action name if its journaling is enabled, otherwise {@code null}
     */
    String getJournalingEnabledActionName(int actionId);

    /**
     * @return the names of all actions with journaling enabled
     */
    Collection<String> getAllJournalingEnabledActionNames();
}
