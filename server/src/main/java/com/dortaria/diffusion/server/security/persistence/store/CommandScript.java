package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;

/**
 * Commands that can be written out.
 */
@FunctionalInterface
public interface CommandScript {

    /**
     * Writes the commands.
     *
     * @param writer receives the commands
     */
    void serialise(CommandWriter writer);

    /**
     * Writes the commands as text.
     *
     * @param appendable receives the text
     * @throws com.dortaria.diffusion.security.persistence.dsl.DSLWriterException if the text
     * cannot be written
     */
    default void serialiseToAppendable(Appendable appendable) {
        serialise(CommandWriter.commandWriterFor(appendable));
    }
}
