package com.dortaria.diffusion.topics.views.process.operations;

/**
 * An operation of a topic view process, expressed as a JSON patch operation.
 */
public interface Operation {
}
