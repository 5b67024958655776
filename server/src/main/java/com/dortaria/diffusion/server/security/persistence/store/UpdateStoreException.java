package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.Collections;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Thrown when an update script is rejected by a store, carrying the errors
 * found.
 */
@SuppressFBWarnings("SE_BAD_FIELD")
public final class UpdateStoreException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    private final List<ErrorReport> errors;

    /**
     * Constructor.
     *
     * @param errors the errors found in the script, at least one
     */
    public UpdateStoreException(List<ErrorReport> errors) {
        super(errors.isEmpty() ? "Update rejected" : "Update rejected: " + errors.get(0));
        this.errors = List.copyOf(errors);
    }

    /**
     * Constructor.
     *
     * @param message the reason
     * @param cause the cause
     */
    public UpdateStoreException(String message, Throwable cause) {
        super(message, cause);
        errors = Collections.singletonList(new ErrorReportImpl(message));
    }

    /**
     * @return the errors
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }
}
