/*
 * Holds the errors of a request as an unmodifiable list, where an empty list stands for success;
 * equality, hash code and text all come from that list.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The errors of a request; none means success.
 */
@Immutable
public final class ErrorReportList {

    /**
     * No errors.
     */
    public static final ErrorReportList SUCCESS = new ErrorReportList(Collections.emptyList());

    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param errors the errors, copied
     */
    public ErrorReportList(List<? extends ErrorReport> errors) {
        // List.copyOf throws NullPointerException if the list or any element is null, and later
        // changes to the caller's list do not show here.
        theErrors = List.copyOf(errors);
    }

    /**
     * @return the errors
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public boolean equals(Object obj) {
        // Lists compare in order, so the same errors in a different order are not equal.
        return obj instanceof ErrorReportList && theErrors.equals(((ErrorReportList) obj).theErrors);
    }

    @Override
    public int hashCode() {
        return theErrors.hashCode();
    }

    @Override
    public String toString() {
        return theErrors.toString();
    }
}
