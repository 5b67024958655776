package com.dortaria.diffusion.statistics.metriccollectors.service;

/**
 * A metric collector is not valid: its selector or filter does not parse.
 */
public final class InvalidCollectorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param cause the parse failure
     */
    public InvalidCollectorException(Exception cause) {
        super(cause == null ? "Invalid metric collector" : cause.getMessage(), cause);
    }
}
