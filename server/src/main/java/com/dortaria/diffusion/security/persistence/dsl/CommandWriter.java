package com.dortaria.diffusion.security.persistence.dsl;

import java.io.IOException;

/**
 * Receives the text of store commands.
 */
@FunctionalInterface
public interface CommandWriter {

    /**
     * @param command command text
     * @throws DSLWriterException if the text cannot be written
     */
    void write(CharSequence command);

    /**
     * @param appendable receives the text
     * @return a writer that appends the text of commands
     */
    static CommandWriter commandWriterFor(Appendable appendable) {
        return command -> {
            try {
                appendable.append(command);
            }
            catch (IOException ex) {
                throw new DSLWriterException("Unable to write command", ex);
            }
        };
    }
}
