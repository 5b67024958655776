package com.dortaria.diffusion.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Collects the errors found while parsing a DSL expression.
 */
@NotThreadSafe
public final class ParserErrors {

    private final List<ErrorReport> theErrors = new ArrayList<>();

    /**
     * Adds an error with no position.
     *
     * @param message the error message
     */
    public void add(String message) {
        theErrors.add(new ErrorReportImpl(message));
    }

    /**
     * Adds an error at the start of a parser rule.
     *
     * @param context the rule where the error was found
     * @param message the error message
     */
    public void add(ParserRuleContext context, String message) {
        theErrors.add(new ErrorReportImpl(
            message,
            context.start.getLine(),
            context.start.getCharPositionInLine()));
    }

    /**
     * @return the errors, in the order they were added
     */
    public List<ErrorReport> getErrors() {
        return Collections.unmodifiableList(theErrors);
    }

    @Override
    public String toString() {
        return theErrors.toString();
    }
}
