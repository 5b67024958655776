package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * {@link ChainNode} that extracts and changes the path.
 */
@Immutable
final class SourcePathProcessor extends AbstractChainNode {
  /**
   * Start index of the part to extract.
   */
  private final int theStart;

  /**
   * Number of parts to extract.
   */
  private final int theLength;

  /**
   * Create the node.
   * @param nextNode the node that receives events on the changed path
   * @param pathMapping the path mapping the node uses
   */
  SourcePathProcessor(ChainNode nextNode, SourcePathMapping pathMapping) {
    super(nextNode);

    this.theStart = pathMapping.getStart();
    this.theLength = pathMapping.getLength();
  }

  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes newValue) {

    // The suffix comes from the source topic path, not from the value, so add, update and remove
    // all push the same part.
    String pathSuffix =
        extractSubPath(
            evaluationContext.getSource().getPath(), theStart, theLength);

    if (pathSuffix != null) {
      path.push(pathSuffix);
      try {
        evaluationContext.add(
            next(), viewContext, path, newValue);
      }
      finally {
        path.pop();
      }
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

    String pathSuffix =
        extractSubPath(
            evaluationContext.getSource().getPath(), theStart, theLength);

    if (pathSuffix != null) {
      path.push(pathSuffix);
      try {
        evaluationContext.update(
            next(), viewContext, path, oldValue, newValue, delta);
      }
      finally {
        path.pop();
      }
    }
  }

  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue) {

    String pathSuffix =
        extractSubPath(
            evaluationContext.getSource().getPath(), theStart, theLength);

    if (pathSuffix != null) {
      path.push(pathSuffix);
      try {
        evaluationContext.remove(
            next(), viewContext, path, oldValue);
      }
      finally {
        path.pop();
      }
    }
  }

  /**
   * Extract a portion of an input string. Parts are separated by
   * '/' characters.
   * @param path the path to extract a portion of
   * @param start index of the first part to extract
   * @param length number of parts to extract
   * @return the portion, or {@code null} if the range start does not exist in
   * the path
   */
  static String extractSubPath(String path, int start, int length) {
    // For example, "a/b/c/d" with start 1 and length 2: the start index is 2, the end index is 6,
    // and the result is "b/c". Start 0 gives index 0 without scanning.
    final int startIndex = findPart(path, 0, start);
    if (startIndex == -1) {
      return null;
    }
    // A length of -1 means everything from the start part to the end of the path.
    if (length == -1) {
      return path.substring(startIndex);
    }
    else {
      final int endIndex = findPart(path, startIndex, length);
      if (endIndex == -1) {
        // Not enough source parts, simply return the rest of the path
        return path.substring(startIndex);
      }
      // The end index points just past a separator, so one is subtracted to drop the trailing '/'.
      return path.substring(startIndex, endIndex - 1);
    }
  }

  /**
   * Find the index of the part starting {@code skipParts} parts after {@code
   * startIndex} in {@code path}. Parts are separated by '/' characters.
   *
   * @param path the path
   * @param startIndex an index at which to start the scan
   * @param skipParts the number of parts to skip
   * @return the index of the next part or {@code -1} if there are not at least
   * {@code skipParts} separators in path after the start index.
   */
  private static int findPart(String path, int startIndex, int skipParts) {
    int index = startIndex;
    for (int i = 0; i < skipParts; i++) {
      // If the path ends with '/', the index can reach the path length, and extractSubPath then
      // returns an empty string rather than null.
      index = path.indexOf('/', index);
      if (index == -1) {
        break;
      }
      index++;
    }
    return index;
  }

  /**
   * @return the start of the part of the source path mapped by this mapping
   */
  int getStart() {
    return theStart;
  }

  /**
   * @return the length of the part of the source path mapped by this mapping
   */
  int getLength() {
    return theLength;
  }

  @Override
  int nodeHashCode() {
    // Equal start and length give equal sums, which keeps this consistent with nodeEquals. Swapped
    // values such as 1 and 2 only collide.
    return theLength + theStart;
  }

  @Override
  boolean nodeEquals(AbstractChainNode node) {
    if ((node instanceof SourcePathProcessor)) {
      SourcePathProcessor other = (SourcePathProcessor)node;

      return this.theStart == other.theStart &&
          this.theLength == other.theLength;
    }
    return false;
  }
}
