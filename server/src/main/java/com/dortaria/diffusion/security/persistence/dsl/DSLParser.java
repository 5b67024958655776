package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Reads the commands of a store script and passes them to a processor.
 *
 * @param <T> the processor type
 */
public interface DSLParser<T extends CommandProcessor> {

    /**
     * @param in the script
     * @param listener receives the commands
     * @return the errors found, empty if none
     * @throws IOException if the script cannot be read
     */
    List<ErrorReport> readCommands(Reader in, T listener) throws IOException;
}
