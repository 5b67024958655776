package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.topics.views.process.Statement;

/**
 * The operations of a branch of a topic view process, applied together as one JSON patch.
 */
public interface OperationChain extends Statement {
}
