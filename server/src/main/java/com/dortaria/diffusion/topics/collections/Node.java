package com.dortaria.diffusion.topics.collections;

import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * A node in a HierarchyIndex trie.
 */
interface Node {

  /**
   * @return the path of this node.
   */
  public String path();

  /**
   * @return the children of this node.
   */
  public Node[] children();

  /**
   * Sets the children of the node.
   *
   * @param children the new children.
   */
  public void setChildren(Node[] children);

  /**
   * Reduces the nodes matching along a path into a result.
   *
   * @param path the query path
   * @param firstSubsequentNode the index of the first node to consider
   * @param endIndex the maximum index to consider
   * @param start where to start matching
   * @param partialResult the initial reduce result
   * @param function the reducer function
   * @return the result of the reduction.
   */
  public <T> T reduceNodes(
      String path,
      int firstSubsequentNode,
      int endIndex,
      int start,
      T partialResult,
      BiFunction<Node, T, T> function);

  /**
   * Reduces the paths along a path to a value of type {@code A}.
   * See {@link HierarchyIndexView#forwardReduce(String, Object, HierarchyIndexView.Reducer)}.
   *
   * @param path the query path.
   * @param strLen the length of {@code path}.
   * @param begin the begin index (inclusive) for the query.
   * @param level the level of this node.
   * @param initial the initial value.
   * @param reducer the reducer.
   * @return the value of the reduction.
   */
  public <A, T> A forwardReduce(
      String path,
      int strLen,
      int begin,
      int level,
      A initial,
      HierarchyIndexView.Reducer<A, T> reducer);

  public void visit(Consumer<Node> visitor);

  /**
   * The argument is a ValueNode, so the nearest parent recorded is always a node that can carry a
   * value, never a plain Node.
   */
  public void setNearestParent(ValueNode p);
}
