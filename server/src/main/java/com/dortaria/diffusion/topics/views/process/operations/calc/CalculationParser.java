package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.topics.views.ParseTopicViewException;

/**
 * Parser interface for parsing calculation expressions into reverse polish
 * expressions.
 *
 */
public interface CalculationParser {

    /**
     * Parse a calculation expression from the Topic Views DSL.
     *
     * @param input the expression to parse.
     * @return the parsed reverse polish expression.
     * @throws ParseTopicViewException if the expression is invalid.
     */
    public RuntimeToken[] parseCalculation(String input) throws ParseTopicViewException;
}
