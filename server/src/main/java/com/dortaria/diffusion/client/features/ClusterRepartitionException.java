package com.dortaria.diffusion.client.features;

/**
 * Thrown when an operation fails because the cluster was repartitioning; it may succeed if retried.
 */
public final class ClusterRepartitionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public ClusterRepartitionException() {
        super();
    }

    /**
     * Constructor.
     * @param message the detail message
     */
    public ClusterRepartitionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the detail message
     * @param cause the cause
     */
    public ClusterRepartitionException(String message, Throwable cause) {
        super(message, cause);
    }
}
