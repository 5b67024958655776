package com.dortaria.diffusion.topics.views.process.operations.calc;

import java.math.BigDecimal;

/**
 * A number in a calculation.
 */
public interface CalcValue {

    /**
     * @return whether the number is a decimal rather than an integer
     */
    boolean isDecimal();

    /**
     * @return the number as a long
     */
    long asLong();

    /**
     * @return the number as a decimal
     */
    BigDecimal asDecimal();
}
