package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * {@link ErrorReport} as a message with a line and column.
 */
@Immutable
public final class ErrorReportImpl implements ErrorReport {

    private final String theMessage;
    private final int theLine;
    private final int theColumn;

    /**
     * Constructor for an error with no position.
     *
     * @param message the message
     */
    public ErrorReportImpl(String message) {
        this(message, 0, 0);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param line the line, from 1
     * @param column the column, from 0
     */
    public ErrorReportImpl(String message, int line, int column) {
        theMessage = message;
        theLine = line;
        theColumn = column;
    }

    @Override
    public String getMessage() {
        return theMessage;
    }

    @Override
    public int getLine() {
        return theLine;
    }

    @Override
    public int getColumn() {
        return theColumn;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ErrorReportImpl)) {
            return false;
        }
        final ErrorReportImpl other = (ErrorReportImpl) obj;
        return theLine == other.theLine && theColumn == other.theColumn
            && Objects.equals(theMessage, other.theMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theMessage, theLine, theColumn);
    }

    @Override
    public String toString() {
        return theMessage + " at line " + theLine + " column " + theColumn;
    }
}
