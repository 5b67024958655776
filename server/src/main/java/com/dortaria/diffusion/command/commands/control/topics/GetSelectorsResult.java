package com.dortaria.diffusion.command.commands.control.topics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The topic selections of a session, by scope, in the order they were made.
 */
@Immutable
public final class GetSelectorsResult {

    private final Map<String, List<StringTopicSelection>> selections;

    /**
     * Constructor.
     *
     * @param selections the selections, by scope
     */
    public GetSelectorsResult(Map<String, List<StringTopicSelection>> selections) {
        this.selections = Collections.unmodifiableMap(selections);
    }

    /**
     * @return the selections, by scope
     */
    public Map<String, List<StringTopicSelection>> getSelections() {
        return selections;
    }

    @Override
    public String toString() {
        return "GetSelectorsResult" + selections;
    }
}
