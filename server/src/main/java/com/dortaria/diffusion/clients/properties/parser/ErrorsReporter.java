package com.dortaria.diffusion.clients.properties.parser;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Collects positioned parse errors, up to a limit.
 */
@NotThreadSafe
final class ErrorsReporter {

    private final int limit;
    private final List<ErrorReport> errors = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param limit the most errors to keep
     */
    ErrorsReporter(int limit) {
        this.limit = limit;
    }

    /**
     * Adds an error unless the limit has been reached.
     *
     * @param line the line, from 1
     * @param column the column, from 0
     * @param message the message
     */
    void add(int line, int column, String message) {
        if (errors.size() < limit) {
            errors.add(new ErrorReportImpl(message, line, column));
        }
    }

    /**
     * @return the errors collected
     */
    List<ErrorReport> asList() {
        return Collections.unmodifiableList(errors);
    }
}
