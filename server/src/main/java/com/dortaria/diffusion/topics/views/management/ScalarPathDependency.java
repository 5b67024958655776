package com.dortaria.diffusion.topics.views.management;

/**
 * A {@link ScalarDependency} on a path at which there is no topic yet.
 */
public interface ScalarPathDependency extends ScalarDependency {

    /**
     * @return a dependency on the topic now added at the path, with no value read yet
     */
    ScalarValueDependency asValueDependency();
}
