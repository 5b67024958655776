/*
 * Base for chain nodes. It holds the link to the next node and defines equality and hashing over
 * the whole remaining chain, with each node adding its own part through nodeHashCode and
 * nodeEquals.
 */
package com.dortaria.diffusion.topics.views;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Abstract {@linkplain ChainNode} with basic functionality.
 *
 */
@Immutable
abstract class AbstractChainNode implements ChainNode {

  private final ChainNode theNextNode;

  AbstractChainNode(ChainNode nextNode) {
    theNextNode = nextNode;
  }

  @Override
  public final ChainNode next() {
    return theNextNode;
  }

  @Override
  public final int hashCode() {
    int result = nodeHashCode();
    // A null next link counts as zero; otherwise the sum recurses down the chain.
    result += theNextNode == null ? 0 : theNextNode.hashCode();
    return result;
  }

  abstract int nodeHashCode();

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AbstractChainNode)) {
      return false;
    }
    final AbstractChainNode other = (AbstractChainNode) obj;
    return nodeEquals(other)
        && Objects.equals(theNextNode, other.theNextNode);
  }

  abstract boolean nodeEquals(AbstractChainNode other);

}
