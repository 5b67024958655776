package com.dortaria.diffusion.server.security.persistence.store;

import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * The file that holds a store.
 */
public interface StoreFile {

    /**
     * @param parser parses the file
     * @param <M> the result
     * @return the result, or empty if there is no file
     * @throws StoreException if the file cannot be read
     */
    <M> Optional<M> read(Parser<M> parser);

    /**
     * Replaces the file with a script, keeping a backup until it is written.
     *
     * @param serialiser the script
     * @param tap applied to the output
     * @throws StoreException if the file cannot be written
     */
    void replace(CommandScript serialiser, UnaryOperator<Appendable> tap);

    /**
     * Replaces the file with a script.
     *
     * @param serialiser the script
     * @throws StoreException if the file cannot be written
     */
    default void replace(CommandScript serialiser) {
        replace(serialiser, UnaryOperator.identity());
    }

    /**
     * Appends commands to the file.
     *
     * @param content the commands
     * @throws StoreException if the file cannot be written
     */
    void append(String content);
}
