package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * A path mapping that adds a constant part to the path.
 */
@Immutable
final class ConstantPathMapping extends PathMapping {

    private final String theConstant;

    /**
     * Constructor.
     *
     * @param constant the constant part
     */
    ConstantPathMapping(String constant) {
        theConstant = constant;
    }

    /**
     * @return the constant part
     */
    String getConstant() {
        return theConstant;
    }

    @Override
    public int hashCode() {
        return theConstant.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConstantPathMapping && theConstant.equals(((ConstantPathMapping) obj).theConstant);
    }

    @Override
    public String toString() {
        return theConstant;
    }
}
