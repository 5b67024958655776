/*
 * Expands the node that a JSON pointer locates in a CBOR value into one path segment per child,
 * and passes each child to the next chain node as an add, update or removal. expand places the old
 * and new cursors at the pointer and picks adds, removals or updates by which values are present.
 * Updates then branch on node kind: objects, and arrays with a path pointer, match children by
 * suffix, while plain arrays match by position. The cursors are shared with downstream nodes, so
 * each delegation is wrapped in recordMark and resetToMark. Adds and removals are skipped when an
 * update context accepts a reevaluation request.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Processing node that contributes path segments by attempting to locate nodes from a JSON Pointer.
 */
@Immutable
final class ExpandProcessor extends AbstractChainNode {
  /**
   * Locates the node whose children, or whose scalar, are expanded; it is dereferenced directly,
   * so it must be non-null.
   */
  private final JSONPointer thePointer;
  /**
   * Optional: when set it is found from each child to read a scalar that names that child instead
   * of its key, and when null plain arrays are matched by position.
   */
  private final JSONPointer thePathPointer;

  /**
   * Constructor.
   *
   * @param nextNode
   *          the next node in the processing chain.
   * @param pathMapping
   *          the mapping of paths.
   */
  /* package */ExpandProcessor(ChainNode nextNode, ExpandPathMapping pathMapping) {
    super(nextNode);
    thePointer = pathMapping.getPointer();
    thePathPointer = pathMapping.getPathPointer();
  }

  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes newValue) {
    expand(evaluationContext, viewContext, path, null, newValue);
  }

  @Override
  public void update(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {
    // The delta is ignored, since children are compared through the two cursors instead.
    expand(evaluationContext, viewContext, path, oldValue, newValue);
  }

  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue) {
    expand(evaluationContext, viewContext, path, oldValue, null);
  }

  /* package */ JSONPointer getPointer() {
    return thePointer;
  }

  /* package */ JSONPointer getPathPointer() {
    return thePathPointer;
  }

  @Override
  /* package */ int nodeHashCode() {
    return Objects.hash(thePointer, thePathPointer);
  }

  @Override
  /* package */ boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof ExpandProcessor)) {
      return false;
    }
    final ExpandProcessor other = (ExpandProcessor) obj;
    // The path pointer goes through Objects.equals because it may be null.
    return thePointer.equals(other.thePointer)
        && Objects.equals(thePathPointer, other.thePathPointer);
  }

  private void expand(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue) {
    // Pushes a placeholder segment that the process methods overwrite with replaceLastPart; the
    // pop at the end restores the depth, which EvaluatorImpl checks with assertEmpty.
    path.push("");
    final ChainNode nextNode = next();
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

    // A null old value means add, a null new value means removal, and both present means update;
    // in an update, a pointer that fails to resolve counts as absent, so old-only resolution is a
    // removal and new-only an add.
    if (oldValue == null) {
      // Add

      if (newValue != null && cursors.getNewCursor().find(thePointer)) {
        processAdds(nextNode, evaluationContext, viewContext, path);
      }
    }
    else if (newValue == null) {
      // Remove

      if (cursors.getOldCursor().find(thePointer)) {
        processRemovals(nextNode, evaluationContext, viewContext, path);
      }
    }
    else {
      // Update

      if (cursors.getOldCursor().find(thePointer)) {
        if (cursors.getNewCursor().find(thePointer)) {
          processUpdates(nextNode, evaluationContext, viewContext, path);
        }
        else {
          processRemovals(nextNode, evaluationContext, viewContext, path);
        }
      }
      else {
        if (cursors.getNewCursor().find(thePointer)) {
          processAdds(nextNode, evaluationContext, viewContext, path);
        }
      }
    }
    path.pop();
  }

  private void processAdds(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {
    final CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
    // A scalar at the pointer gives a single topic named after the pointer's last segment and
    // carries the cursor value itself.
    if (cursor.type() == CborIndex.Cursor.NodeType.SCALAR) {
      path.replaceLastPart(viewContext.replaceSeparator(getRootScalarPathSuffix()));
      evaluationContext.add(nextNode, viewContext, path, VALUE_FROM_CURSOR);
    }
    else {
      CborScalar keyName = cursor.next();
      // An empty structure produces nothing; a non-empty one in an update context that accepts a
      // reevaluation request is left for that reevaluation.
      if (keyName != null && backgroundEvaluate(evaluationContext, viewContext)) {
        return;
      }
      while (keyName != null) {
        doAdd(cursor, nextNode, evaluationContext, viewContext, path, keyName);
        keyName = cursor.next();
      }
    }
  }

  private void doAdd(
      final CborIndex.Cursor cursor,
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      CborScalar defaultSuffix) {
    path.replaceLastPart(viewContext.replaceSeparator(getPathSuffix(cursor, defaultSuffix)));
    // Downstream nodes move the shared cursor, so it is put back on this child before the caller's
    // next() advances to the sibling.
    final CborIndex.Cursor.Mark mark = cursor.recordMark();
    evaluationContext.add(nextNode, viewContext, path, INDEPENDENT_VALUE_FROM_CURSOR);
    cursor.resetToMark(mark);
  }

  private static boolean backgroundEvaluate(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext) {
    return evaluationContext instanceof TopicViewEvaluationContextUpdate
        && ((TopicViewEvaluationContextUpdate) evaluationContext).requestReevaluation(viewContext);
  }

  private void processRemovals(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {
    final CborIndex.Cursor cursor = evaluationContext.getCursors().getOldCursor();
    if (cursor.type() == CborIndex.Cursor.NodeType.SCALAR) {
      path.replaceLastPart(viewContext.replaceSeparator(getRootScalarPathSuffix()));
      evaluationContext.remove(nextNode, viewContext, path, VALUE_FROM_CURSOR);
    }
    else {
      CborScalar key = cursor.next();
      // Nothing is removed for an empty structure, when the view preserves topics, or when a
      // reevaluation request is accepted.
      if (key == null
          || viewContext.preservesTopics()
          || backgroundEvaluate(evaluationContext, viewContext)) {
        return;
      }
      // doRemove overwrites this extra segment for each child, and the pop below restores the
      // entry depth.
      path.push("");
      while (key != null) {
        doRemove(cursor, nextNode, evaluationContext, viewContext, path, key);
        key = cursor.next();
      }
      path.pop();
    }
  }

  private void doRemove(
      final CborIndex.Cursor cursor,
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      CborScalar defaultSuffix) {
    path.replaceLastPart(viewContext.replaceSeparator(getPathSuffix(cursor, defaultSuffix)));
    final CborIndex.Cursor.Mark mark = cursor.recordMark();
    evaluationContext.remove(nextNode, viewContext, path, VALUE_FROM_CURSOR);
    cursor.resetToMark(mark);
  }

  private void processUpdates(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    final CborIndex.Cursor oldCursor = cursors.getOldCursor();
    final CborIndex.Cursor newCursor = cursors.getNewCursor();

    final CborIndex.Cursor.NodeType oldType = oldCursor.type();
    final CborIndex.Cursor.NodeType newType = newCursor.type();

    // Objects always match children by suffix; arrays do too when a path pointer is set, because
    // element identity then comes from the value instead of the position.
    if (isKeyedStructure(oldType) && isKeyedStructure(newType)) {
      processKeyedStructureUpdate(nextNode, evaluationContext, viewContext, path);
    }
    else if (oldType == CborIndex.Cursor.NodeType.ARRAY && newType == CborIndex.Cursor.NodeType.ARRAY) {
      processPositionalArrayUpdate(nextNode, evaluationContext, viewContext, path);
    }
    else if (oldType == CborIndex.Cursor.NodeType.SCALAR && newType == CborIndex.Cursor.NodeType.SCALAR) {
      processScalarUpdate(nextNode, evaluationContext, viewContext, path);
    }
    else {
      // Mismatched node kinds, such as an object replaced by a scalar, remove every old child and
      // then add the new content.
      processRemovals(nextNode, evaluationContext, viewContext, path);
      processAdds(nextNode, evaluationContext, viewContext, path);
    }
  }

  private boolean isKeyedStructure(CborIndex.Cursor.NodeType type) {
    return type == CborIndex.Cursor.NodeType.OBJECT
        || (type == CborIndex.Cursor.NodeType.ARRAY && thePathPointer != null);
  }

  private void processScalarUpdate(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {
    path.replaceLastPart(viewContext.replaceSeparator(getRootScalarPathSuffix()));
    evaluationContext.update(
        nextNode,
        viewContext,
        path,
        VALUE_FROM_CURSOR,
        VALUE_FROM_CURSOR,
        null);
  }

  private void processKeyedStructureUpdate(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    final CborIndex.Cursor oldCursor = cursors.getOldCursor();
    final CborIndex.Cursor newCursor = cursors.getNewCursor();

    // Construct a map of the new paths

    Map<CborScalar, CborIndex.Cursor.Mark> newMap = new HashMap<>();

    // When two new children give the same suffix, computeIfAbsent keeps the mark of the first.
    CborScalar newKey = newCursor.next();
    while (newKey != null) {
      newMap.computeIfAbsent(
          viewContext.replaceSeparator(getPathSuffix(newCursor, newKey)),
          k -> newCursor.recordMark());

      newKey = newCursor.next();
    }

    // Scan through all of the structure paths, the old ones happen first

    Set<CborScalar> pathsProcessed = new HashSet<>();
    CborScalar key = oldCursor.next();
    while (key != null) {
      final CborScalar pathSuffix = viewContext.replaceSeparator(getPathSuffix(oldCursor, key));
      // A suffix repeated among the old children is handled once, for the first child that gives
      // it.
      if (pathsProcessed.add(pathSuffix)) {
        final CborIndex.Cursor.Mark newMark = newMap.remove(pathSuffix);

        // Example: old {a:1,b:2} and new {b:3,c:4} give a map holding b and c; a is removed, b is
        // updated and taken out of the map, and c is left to be added below.
        if (newMark == null) {
          // Not in the new structure, remove it

          if (!viewContext.preservesTopics() && !backgroundEvaluate(evaluationContext, viewContext)) {
            doRemove(oldCursor, nextNode, evaluationContext, viewContext, path, pathSuffix);
          }
        }
        else {
          // Present in both structures, update it

          path.replaceLastPart(pathSuffix);
          // Moves the new cursor onto the matching child so the update reads old and new children
          // side by side; the old cursor is restored afterwards for the next key.
          newCursor.resetToMark(newMark);

          final CborIndex.Cursor.Mark mark = oldCursor.recordMark();
          evaluationContext.update(
              nextNode,
              viewContext,
              path,
              VALUE_FROM_CURSOR,
              INDEPENDENT_VALUE_FROM_CURSOR,
              null);
          oldCursor.resetToMark(mark);
        }
      }

      key = oldCursor.next();
    }

    // Leftover entries are the additions; they are skipped if a reevaluation request is accepted,
    // and HashMap iteration leaves their order unspecified.
    if (!newMap.isEmpty() && backgroundEvaluate(evaluationContext, viewContext)) {
      return;
    }

    // Any remaining new paths are new

    newMap.forEach((k, v) -> {
      path.replaceLastPart(viewContext.replaceSeparator(k));
      newCursor.resetToMark(v);
      evaluationContext.add(nextNode, viewContext, path, INDEPENDENT_VALUE_FROM_CURSOR);
    });
  }

  private void processPositionalArrayUpdate(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    final CborIndex.Cursor oldCursor = cursors.getOldCursor();
    final CborIndex.Cursor newCursor = cursors.getNewCursor();

    // Walks both arrays in step, updating while the keys at each step agree.
    CborScalar nextOldKey = oldCursor.next();
    CborScalar nextNewKey = newCursor.next();

    while (nextOldKey != null) {
      CborScalar oldPathSuffix = getPathSuffix(oldCursor, nextOldKey);
      // nextNewKey becomes null once the new array runs out, and with no path pointer
      // getPathSuffix returns it unchanged, so equals fails and the mismatch branch runs.
      final CborScalar newPathSuffix = getPathSuffix(newCursor, nextNewKey);

      if (oldPathSuffix.equals(newPathSuffix)) {
        // Keys match, update this topic
        path.replaceLastPart(newPathSuffix);
        final CborIndex.Cursor.Mark oldMark = oldCursor.recordMark();
        final CborIndex.Cursor.Mark newMark = newCursor.recordMark();

        evaluationContext.update(
            nextNode,
            viewContext,
            path,
            VALUE_FROM_CURSOR,
            INDEPENDENT_VALUE_FROM_CURSOR,
            null);

        oldCursor.resetToMark(oldMark);
        newCursor.resetToMark(newMark);

        nextOldKey = oldCursor.next();
        nextNewKey = newCursor.next();
      }
      else {
        // Keys don't match, remove everything

        if (viewContext.preservesTopics() || backgroundEvaluate(evaluationContext, viewContext)) {
          return;
        }

        while (nextOldKey != null) {
          doRemove(oldCursor, nextNode, evaluationContext, viewContext, path, oldPathSuffix);

          nextOldKey = oldCursor.next();
          if (nextOldKey != null) {
            // Try to recalculate any suffix
            oldPathSuffix = getPathSuffix(oldCursor, nextOldKey);
          }
        }
        // Once positions diverge every remaining old child has been removed; the unmatched new
        // key, still held in nextNewKey, starts the additions below.
        break;
      }
    }

    if (nextNewKey != null && backgroundEvaluate(evaluationContext, viewContext)) {
      return;
    }

    // Any remaining new paths are new
    while (nextNewKey != null) {
      doAdd(newCursor, nextNode, evaluationContext, viewContext, path, nextNewKey);

      // Next new
      nextNewKey = newCursor.next();
    }
  }

  /**
   * If the path pointer was specified then return the scalar value it locates, otherwise the default suffix.
   *
   * @param cursor
   *          cursor to use.
   * @param defaultSuffix
   *          the default suffix
   * @return the suffix.
   */
  private CborScalar getPathSuffix(CborIndex.Cursor cursor, CborScalar defaultSuffix) {
    if (thePathPointer == null) {
      // Not finding by path, just use the key
      return defaultSuffix;
    }

    // The mark lets the cursor return to the child after find moves it onto the path pointer's
    // target.
    final CborIndex.Cursor.Mark mark = cursor.recordMark();
    if (!cursor.find(thePathPointer)) {
      return defaultSuffix;
    }

    try {
      // If reading fails with InvalidCborException, the cursor is restored and the key is used
      // instead.
      final CborScalar keyName = cursor.readScalar();
      cursor.resetToMark(mark);
      return keyName;
    }
    catch (InvalidCborException e) {
      cursor.resetToMark(mark);
      return defaultSuffix;
    }
  }

  private String getRootScalarPathSuffix() {
    // Example: pointer /a/b gives "b", and a pointer with no segments gives "".
    final JSONPointer.Segment lastSegment = thePointer.lastSegment();
    return lastSegment == null ? "" : lastSegment.key();
  }
}
