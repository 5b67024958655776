package com.dortaria.diffusion.topics.views.process.operations.calc;

/**
 * A token of a calculation in reverse Polish order: an operand or an operator.
 */
public interface RuntimeToken {
}
