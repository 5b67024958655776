package com.dortaria.diffusion.client.features;

/**
 * Thrown when an operation could not be routed to the server in the cluster that handles it.
 */
public final class ClusterRoutingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the detail message
     */
    public ClusterRoutingException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the detail message
     * @param cause the cause
     */
    public ClusterRoutingException(String message, Throwable cause) {
        super(message, cause);
    }
}
