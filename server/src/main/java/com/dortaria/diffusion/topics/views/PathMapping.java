package com.dortaria.diffusion.topics.views;

/**
 * A directive that maps a source topic to part of the path of a reference topic.
 */
public abstract class PathMapping extends Directive {

    /**
     * @return whether the part of the path depends on the source topic value
     */
    boolean isValueDependent() {
        return false;
    }
}
