package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.topics.views.ParseTopicViewException;

/**
 * The parser for condition strings. Parses strings to
 * a hierarchical condition tree that can be executed on
 * field values.
 *
 */
public interface ConditionParser {

    /**
     * Parse the inputString into a condition that can be evaluated
     * on a field value.
     *
     * @param inputString parse and convert to a condition instance
     * @return the parsed condition
     * @throws ParseTopicViewException if unable to parse view string, contains error report
     *                                 with parse error(s)
     */
    Condition parseCondition(String inputString)
        throws ParseTopicViewException;

}
