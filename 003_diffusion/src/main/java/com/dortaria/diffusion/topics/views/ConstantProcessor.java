/*
 * Appends one fixed segment to the derived topic path and passes each add, update and remove on to
 * the next chain node through the evaluation context. The segment is pushed onto the shared
 * PathStack before delegating and popped afterwards, so the stack is back at its earlier depth
 * when the call returns. Equality and hashing use the fragment alone, and AbstractChainNode
 * combines them with the rest of the chain.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Immutable processor for {@linkplain ConstantPathMapping constant path fragments}.
 *
 */
@Immutable
final class ConstantProcessor extends AbstractChainNode {

  /**
   * Read from the mapping once, at construction.
   */
  private final String theFragment;

  ConstantProcessor(ChainNode nextNode, ConstantPathMapping pathMapping) {
    super(nextNode);
    theFragment = pathMapping.getConstant();
  }

  @Override
  public void add(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes newValue) {

    // The pop must follow the delegate call; without it, later nodes and callers would see this
    // segment left in their path.
    path.push(theFragment);
    evaluationContext.add(next(), viewContext, path, newValue);
    path.pop();
  }

  @Override
  public void update(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes oldValue, IBytes newValue, IBytes delta) {

    path.push(theFragment);
    evaluationContext.update(next(), viewContext, path, oldValue, newValue, delta);
    path.pop();
  }

  @Override
  public void remove(TopicViewEvaluationContext evaluationContext, TopicViewContext viewContext, PathStack path,
      IBytes oldValue) {

    path.push(theFragment);
    evaluationContext.remove(next(), viewContext, path, oldValue);
    path.pop();
  }

  String getFragment() {
    return theFragment;
  }

  @Override
  int nodeHashCode() {
    return theFragment.hashCode();
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof ConstantProcessor)) {
      return false;
    }

    final ConstantProcessor other = (ConstantProcessor) obj;

    return theFragment.equals(other.theFragment);
  }

}
