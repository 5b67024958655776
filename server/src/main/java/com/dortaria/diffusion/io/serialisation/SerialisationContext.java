package com.dortaria.diffusion.io.serialisation;

import java.util.Collection;

/**
 * Holds the serialisers of a part of the server, and what they need.
 */
public interface SerialisationContext {

    /**
     * @param type a serialiser class, or any other component class the context holds
     * @param <S> the type
     * @return the instance of the type
     * @throws IllegalArgumentException if the context has no such component
     */
    <S> S getInstance(Class<S> type);

    /**
     * @return every serialiser in the context
     */
    Collection<Serialiser<?>> serialisers();
}
