package com.dortaria.diffusion.journal.command;

import java.util.Map;

/**
 * Extracts the journal context of a command.
 *
 * @param <C> the command type
 */
@FunctionalInterface
public interface CommandContextExtractor<C> {

    /**
     * @param actionId the action identifier
     * @param command the command
     * @return the context to journal, never null
     */
    Map<String, Object> apply(Integer actionId, C command);
}
