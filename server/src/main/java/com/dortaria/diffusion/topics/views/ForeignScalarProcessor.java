/*
 * Each add, update and remove pushes the foreign scalar selected by theNodeIndex onto the path,
 * forwards the call unchanged to the next node through the evaluation context, and then pops it.
 * Callers therefore see the path exactly as they passed it in. Node equality and hashing depend
 * only on the index.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A processor that pushes a scalar taken from a foreign context onto the path
 * before passing adds, updates and removals to the next node.
 */
@Immutable
/* package */ final class ForeignScalarProcessor extends AbstractChainNode {

  /**
   * Index handed to getForeignScalar to choose which scalar becomes the pushed path part.
   */
  private final int theNodeIndex;

  /* package */ ForeignScalarProcessor(ChainNode nextNode, int index) {
    super(nextNode);
    theNodeIndex = index;
  }

  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes newValue) {

    path.push(evaluationContext.getForeignScalar(theNodeIndex));
    try {
      evaluationContext.add(next(), viewContext, path, newValue);
    }
    finally {
      // Popping in finally keeps the path stack balanced even when the next node throws, so
      // earlier nodes still find their own parts on top.
      path.pop();
    }
  }

  @Override
  public void update(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {

    path.push(evaluationContext.getForeignScalar(theNodeIndex));
    try {
      evaluationContext.update(next(), viewContext, path, oldValue, newValue, delta);
    }
    finally {
      path.pop();
    }
  }

  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue) {

    path.push(evaluationContext.getForeignScalar(theNodeIndex));
    try {
      evaluationContext.remove(next(), viewContext, path, oldValue);
    }
    finally {
      path.pop();
    }
  }

  /* package */ int getNodeIndex() {
    return theNodeIndex;
  }

  @Override
  /* package */ int nodeHashCode() {
    // Hashes only the index, consistent with nodeEquals below.
    return Objects.hash(theNodeIndex);
  }

  @Override
  /* package */ boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof ForeignScalarProcessor)) { return false; }
    ForeignScalarProcessor fsp = (ForeignScalarProcessor) obj;
    return theNodeIndex == fsp.theNodeIndex;
  }
}
