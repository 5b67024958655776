package com.dortaria.diffusion.topics.views;

/**
 * A directive that transforms the value of a source topic before it becomes the value of a reference topic.
 */
public abstract class Transformation extends Directive {
}
