package com.dortaria.diffusion.server.security.persistence.store;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Parses the content of a store file.
 *
 * @param <M> the result
 */
@FunctionalInterface
public interface Parser<M> {

    /**
     * @param reader the content
     * @return the result
     * @throws IOException if the content cannot be read
     */
    M parse(BufferedReader reader) throws IOException;
}
