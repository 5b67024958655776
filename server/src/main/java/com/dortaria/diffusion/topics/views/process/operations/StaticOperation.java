package com.dortaria.diffusion.topics.views.process.operations;

/**
 * An operation whose JSON patch operation does not depend on the value processed.
 */
public interface StaticOperation extends Operation {

    /**
     * @return the JSON patch operation
     */
    String getPatchOperation();
}
