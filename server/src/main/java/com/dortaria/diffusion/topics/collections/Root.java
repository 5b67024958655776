package com.dortaria.diffusion.topics.collections;

import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * The root node in {@link AbstractHierarchyIndexImpl}.
 */
interface Root {

  public Node[] children();

  /**
   * Changes the children of the node.
   *
   * @param children the new children.
   */
  public void setChildren(Node[] children);

  /**
   * Returns only a ValueNode. findNode returns any kind of Node.
   */
  ValueNode find(String path);

  Node findNode(String path);

  /**
   * Reduces the nodes along the given path with the reducer. After each invocation of
   * {@code reducer}, the result value becomes the new partial result.
   *
   * @param path the query path.
   * @param initial the initial reduction value.
   * @param reducer the reducer.
   * @return the value of the reduction
   */
  <T> T reduceNodes(String path, T initial, BiFunction<Node, T, T> reducer);

  /**
   * Reduces the paths along a path to a value of type {@code A}.
   * See {@link HierarchyIndexView#forwardReduce(String, Object, HierarchyIndexView.Reducer)}.
   *
   * @param path the query path.
   * @param initial the initial value.
   * @param reducer the reducer.
   * @return the value of the reduction.
   */
  <A, T> A forwardReduce(
      String path,
      A initial,
      HierarchyIndexView.Reducer<A, T> reducer);

  /**
   * Returns a stream view of the nodes that match along a given path.
   *
   * @param path the path to match along.
   * @return the concerned nodes.
   */
  Stream<Node> nodesAlongPath(String path);
}
