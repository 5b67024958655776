package com.dortaria.diffusion.json;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a JSON patch is invalid or one of its operations fails.
 */
public final class JSONPatchException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    private final int theFailedOperation;

    /**
     * Constructor for a patch that is invalid as a whole.
     *
     * @param message the detail message
     */
    public JSONPatchException(String message) {
        this(message, -1);
    }

    /**
     * Constructor for a failed operation.
     *
     * @param message the detail message
     * @param failedOperation the index of the operation that failed
     */
    public JSONPatchException(String message, int failedOperation) {
        super(message);
        theFailedOperation = failedOperation;
    }

    /**
     * @return the index of the operation that failed, or -1 if no single operation failed
     */
    public int getFailedOperation() {
        return theFailedOperation;
    }
}
