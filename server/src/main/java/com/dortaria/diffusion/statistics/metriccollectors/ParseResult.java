package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import net.jcip.annotations.Immutable;

/**
 * The result of parsing a metric collector: either what was parsed, or the
 * error.
 *
 * @param <V> the type of what is parsed
 * @param <W> the type of the error
 */
@Immutable
public final class ParseResult<V, W> {

    private final V result;
    private final W error;
    private final Exception exception;

    /**
     * Constructor.
     *
     * @param result what was parsed, or null if parsing failed
     * @param error the error, or null if parsing succeeded
     * @param exception the exception that parsing threw, or null
     */
    public ParseResult(V result, W error, Exception exception) {
        this.result = result;
        this.error = error;
        this.exception = exception;
    }

    /**
     * @return what was parsed
     * @throws InvalidCollectorException if parsing failed; its cause is the
     *         exception that parsing threw
     */
    public V getResult() throws InvalidCollectorException {
        if (result == null) {
            throw new InvalidCollectorException(exception);
        }
        return result;
    }

    /**
     * @return the error, or null if parsing succeeded
     */
    public W getError() {
        return error;
    }
}
