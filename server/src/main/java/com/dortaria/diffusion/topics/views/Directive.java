package com.dortaria.diffusion.topics.views;

/**
 * A directive of a topic view specification: a path mapping or a transformation. A directive states what it needs
 * from the source topics; by default it needs nothing.
 */
public abstract class Directive {

    /**
     * @return whether the directive needs a value of its own rather than the source topic value
     */
    boolean needsIndependentValue() {
        return false;
    }

    /**
     * @return whether the directive applies only to JSON source topics
     */
    boolean requiresJSON() {
        return false;
    }

    /**
     * @return whether the directive applies only to JSON source topics or time series topics of JSON events
     */
    boolean requiresJSONOrTimeSeriesJSON() {
        return false;
    }
}
