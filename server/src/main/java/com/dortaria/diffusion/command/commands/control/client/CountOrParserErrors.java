package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The result of a request that applies to the sessions a filter selects: the number of sessions
 * selected, or the errors that parsing the filter found.
 */
@Immutable
public final class CountOrParserErrors {

    private final int count;
    private final List<ErrorReport> errors;

    /**
     * Constructor for a filter that parsed.
     *
     * @param count the number of sessions selected
     */
    public CountOrParserErrors(int count) {
        this.count = count;
        this.errors = Collections.emptyList();
    }

    /**
     * Constructor for a filter that did not parse.
     *
     * @param errors the errors
     */
    public CountOrParserErrors(List<ErrorReport> errors) {
        this.count = 0;
        this.errors = Collections.unmodifiableList(errors);
    }

    /**
     * @return the number of sessions selected; 0 if the filter did not parse
     */
    public int getCount() {
        return count;
    }

    /**
     * @return the errors that parsing the filter found
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    /**
     * @return whether the filter did not parse
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    @Override
    public String toString() {
        return hasErrors() ? "CountOrParserErrors" + errors : "CountOrParserErrors[" + count + ']';
    }
}
