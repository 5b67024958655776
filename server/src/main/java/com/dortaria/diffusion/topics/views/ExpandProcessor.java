package com.dortaria.diffusion.topics.views;

import static com.dortaria.diffusion.cbor.index.CborIndex.Cursor.NodeType.ARRAY;
import static com.dortaria.diffusion.cbor.index.CborIndex.Cursor.NodeType.OBJECT;
import static com.dortaria.diffusion.cbor.index.CborIndex.Cursor.NodeType.SCALAR;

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
 * A processor that expands some list from the source topic into individual
 * topic values.
 */
@Immutable
/* package */ final class ExpandProcessor extends AbstractChainNode {
  private final JSONPointer thePointer;
  private final JSONPointer thePathPointer;

  /* package */ ExpandProcessor(ChainNode nextNode, ExpandPathMapping pathMapping) {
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

  /**
   * @return the pointer to extract to be expanded.
   */
  /* package */ JSONPointer getPointer() {
    return thePointer;
  }

  /**
   * @return the pointer to determine the "path" part of the topic path for
   * each expanded item.
   */
  /* package */ JSONPointer getPathPointer() {
    return thePathPointer;
  }

  @Override
  /* package */ int nodeHashCode() {
    return Objects.hash(thePointer, thePathPointer);
  }

  @Override
  /* package */ boolean nodeEquals(AbstractChainNode obj) {
    // thePointer is compared directly and so must be non-null, while thePathPointer may be null,
    // meaning no path pointer.
    if (!(obj instanceof ExpandProcessor)) { return false; }
    ExpandProcessor ep = (ExpandProcessor) obj;
    return
        thePointer.equals(ep.thePointer)
        && Objects.equals(thePathPointer, ep.thePathPointer);
  }

  /**
   * A null oldValue means an add and a null newValue a removal. If the pointer matches nothing in
   * the values present, nothing is passed on; when it matches only the new value of an update, the
   * items are treated as adds.
   */
  private void expand(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue) {

    // The base path after an expand won't matter for the next node, as it will
    // replace the last part each time
    path.push("");
    try {
      ChainNode nextNode = next();
      TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();

      if (oldValue == null) {
        // If there's no old value then there can only be adds. For those to
        // happen it means there must have been a new value instead of one just
        // being absent
        if (newValue != null) {
          if (cursors.getNewCursor().find(thePointer)) {
            processAdds(nextNode, evaluationContext, viewContext, path);
          }
        }
      }
      else if (newValue == null) {
        if (cursors.getOldCursor().find(thePointer)) {
          processRemovals(nextNode, evaluationContext, viewContext, path);
        }
      }
      else {
        if (cursors.getOldCursor().find(thePointer)) {
          if (cursors.getNewCursor().find(thePointer)) {
            processUpdates(nextNode, evaluationContext, viewContext, path);
          }
          else {
            processRemovals(nextNode, evaluationContext, viewContext, path);
          }
        }
        else if (cursors.getNewCursor().find(thePointer)) {
          processAdds(nextNode, evaluationContext, viewContext, path);
        }
      }
    }
    finally {
      path.pop();
    }
  }

  private void processAdds(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {

    CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();

    // If the value we are looking at is a scalar itself then we simply take the
    // value at the cursor.
    if (cursor.type() == SCALAR) {
      path.replaceLastPart(viewContext.replaceSeparator(getRootScalarPathSuffix()));
      evaluationContext.add(nextNode, viewContext, path, VALUE_FROM_CURSOR);
    }
    else {
      CborScalar keyName = cursor.next();

      // Defer non-empty structures to background evaluation if requested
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
      CborIndex.Cursor cursor,
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      CborScalar defaultSuffix) {

    path.replaceLastPart(viewContext.replaceSeparator(getPathSuffix(cursor, defaultSuffix)));

    // The next node may move the shared cursor, so it is reset to the mark to let next() continue
    // from this entry.
    CborIndex.Cursor.Mark mark = cursor.recordMark();
    evaluationContext.add(nextNode, viewContext, path, INDEPENDENT_VALUE_FROM_CURSOR);
    cursor.resetToMark(mark);
  }

  private static boolean backgroundEvaluate(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext) {
    return
        evaluationContext instanceof TopicViewEvaluationContextUpdate &&
        ((TopicViewEvaluationContextUpdate) evaluationContext).requestReevaluation(viewContext);
  }

  private void processRemovals(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {

    CborIndex.Cursor cursor = evaluationContext.getCursors().getOldCursor();

    // If the value we are looking at is a scalar itself then we simply take
    // the value at the cursor.
    if (cursor.type() == SCALAR) {
      path.replaceLastPart(viewContext.replaceSeparator(getRootScalarPathSuffix()));
      evaluationContext.remove(nextNode, viewContext, path, VALUE_FROM_CURSOR);
    }
    else {
      CborScalar key = cursor.next();

      // If it's empty or we're preserving topics we are done
      if (key == null || viewContext.preservesTopics()) {
        return;
      }

      // Defer non-empty structures to background evaluation if requested
      if (backgroundEvaluate(evaluationContext, viewContext)) {
        return;
      }

      // Push a base part whose last part is replaced with each removed key,
      // popped again once all removals are done.
      path.push("");
      try {
        while (key != null) {
          doRemove(cursor, nextNode, evaluationContext, viewContext, path, key);
          key = cursor.next();
        }
      }
      finally {
        path.pop();
      }
    }
  }

  private void doRemove(
      CborIndex.Cursor cursor,
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      CborScalar defaultSuffix) {

    path.replaceLastPart(viewContext.replaceSeparator(getPathSuffix(cursor, defaultSuffix)));

    CborIndex.Cursor.Mark mark = cursor.recordMark();
    evaluationContext.remove(nextNode, viewContext, path, VALUE_FROM_CURSOR);
    cursor.resetToMark(mark);
  }

  private void processUpdates(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {

    TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    CborIndex.Cursor oldCursor = cursors.getOldCursor();
    CborIndex.Cursor newCursor = cursors.getNewCursor();

    CborIndex.Cursor.NodeType oldType = oldCursor.type();
    CborIndex.Cursor.NodeType newType = newCursor.type();

    // If both are keyed structures the keys are matched up, if both are
    // arrays the items are matched by position and if both are scalars the
    // value is updated. In all other cases we treat it as a removal and then
    // an add.
    if (isKeyedStructure(oldType) && isKeyedStructure(newType)) {
      processKeyedStructureUpdate(nextNode, evaluationContext, viewContext, path);
    }
    else if (oldType == ARRAY && newType == ARRAY) {
      processPositionalArrayUpdate(nextNode, evaluationContext, viewContext, path);
    }
    else if (oldType == SCALAR && newType == SCALAR) {
      processScalarUpdate(nextNode, evaluationContext, viewContext, path);
    }
    else {
      processRemovals(nextNode, evaluationContext, viewContext, path);
      processAdds(nextNode, evaluationContext, viewContext, path);
    }
  }

  /**
   * With a path pointer, array items are matched by the value it finds in each item, for example
   * an id, rather than by position, so reordering an array updates rather than removes and
   * re-adds.
   */
  private boolean isKeyedStructure(CborIndex.Cursor.NodeType type) {
    // If we are processing arrays of objects, we can treat arrays as a keyed
    // structure as long as a pathPointer has been specified.
    return type == OBJECT || (type == ARRAY && thePathPointer != null);
  }

  private void processScalarUpdate(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {
    path.replaceLastPart(viewContext.replaceSeparator(getRootScalarPathSuffix()));
    evaluationContext.update(nextNode, viewContext, path, VALUE_FROM_CURSOR, VALUE_FROM_CURSOR, null);
  }

  private void processKeyedStructureUpdate(
      ChainNode nextNode,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path) {

    TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    CborIndex.Cursor oldCursor = cursors.getOldCursor();
    CborIndex.Cursor newCursor = cursors.getNewCursor();

    // Gather up all of the new keys and pointers
    Map<CborScalar, CborIndex.Cursor.Mark> newMap = new HashMap<>();
    CborScalar newKey = newCursor.next();

    while (newKey != null) {
      // computeIfAbsent keeps the first occurrence of a repeated suffix, matching the old side
      // where pathsProcessed also keeps only the first. The mark is taken after next(), so
      // resetting to it puts the cursor back on that entry's value.
      newMap.computeIfAbsent(
          viewContext.replaceSeparator(getPathSuffix(newCursor, newKey)),
          k -> newCursor.recordMark());
      newKey = newCursor.next();
    }

    // Iterate through the old keys and if they are present in the map then
    // its an update, otherwise its a remove.
    Set<CborScalar> pathsProcessed = new HashSet<>();
    CborScalar key = oldCursor.next();

    while (key != null) {
      CborScalar pathSuffix = viewContext.replaceSeparator(getPathSuffix(oldCursor, key));

      // Check we're not processing the same key for a second time
      // (names like foo,bar,foo)
      if (pathsProcessed.add(pathSuffix)) {
        CborIndex.Cursor.Mark newMark = newMap.remove(pathSuffix);

        if (newMark == null) {
          // An old key missing from the new value is removed here, one at a time, unless
          // background evaluation takes over. A deferred removal is skipped and the loop carries
          // on matching the remaining keys.
          if (!backgroundEvaluate(evaluationContext, viewContext)) {
            // The key wasn't present in new so do a removal
            doRemove(oldCursor, nextNode, evaluationContext, viewContext, path, pathSuffix);
          }
        }
        else {
          path.replaceLastPart(pathSuffix);
          newCursor.resetToMark(newMark);

          // The update may move the old cursor, so record its mark and
          // reposition it afterwards.
          CborIndex.Cursor.Mark mark = oldCursor.recordMark();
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

    // Go through the map of paths that are in the new value but not the old
    // value and add them, unless background evaluation is requested
    if (!newMap.isEmpty() && backgroundEvaluate(evaluationContext, viewContext)) { return; }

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

    // Walk through both arrays and if the corresponding path values match do
    // an update, if they don't then treat the rest of the old array as
    // removed and the rest of the new one as added from this point.
    TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    CborIndex.Cursor oldCursor = cursors.getOldCursor();
    CborIndex.Cursor newCursor = cursors.getNewCursor();

    CborScalar nextOldKey = oldCursor.next();
    CborScalar nextNewKey = newCursor.next();

    while (nextOldKey != null) {
      // Positional matching only happens when no path pointer is set, since an array with one
      // counts as keyed, so each suffix here is simply the key returned by next(). When the new
      // array is shorter, nextNewKey becomes null and never equals an old suffix, so every
      // trailing old item is removed: old [a,b,c] with new [a,b] updates the first two and removes
      // the third.
      CborScalar oldPathSuffix = getPathSuffix(oldCursor, nextOldKey);
      CborScalar newPathSuffix = getPathSuffix(newCursor, nextNewKey);

      if (oldPathSuffix.equals(newPathSuffix)) {
        path.replaceLastPart(newPathSuffix);

        // The update may move the cursors, so record their marks and
        // reposition them afterwards.
        CborIndex.Cursor.Mark oldMark = oldCursor.recordMark();
        CborIndex.Cursor.Mark newMark = newCursor.recordMark();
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
        // Once the arrays diverge, preserving topics or deferring to background evaluation returns
        // at once, so neither the remaining old items are removed nor the remaining new items
        // added.
        if (viewContext.preservesTopics() || backgroundEvaluate(evaluationContext, viewContext)) {
          return;
        }

        // The paths don't match so treat the rest of the old array as removed
        // and the rest of the new as added.
        while (nextOldKey != null) {
          doRemove(oldCursor, nextNode, evaluationContext, viewContext, path, oldPathSuffix);
          nextOldKey = oldCursor.next();
          if (nextOldKey != null) {
            oldPathSuffix = getPathSuffix(oldCursor, nextOldKey);
          }
        }
        break;
      }
    }

    if (nextNewKey != null && backgroundEvaluate(evaluationContext, viewContext)) {
      return;
    }

    while (nextNewKey != null) {
      doAdd(newCursor, nextNode, evaluationContext, viewContext, path, nextNewKey);
      nextNewKey = newCursor.next();
    }
  }

  /**
   * Get the suffix to apply to the path - if the path pointer is unset then
   * the default is used.
   *
   * @param cursor the cursor to seek in
   * @param defaultSuffix the default to use in place of the pathPointer
   * @return the suffix to apply to the path
   */
  private CborScalar getPathSuffix(CborIndex.Cursor cursor, CborScalar defaultSuffix) {
    if (thePathPointer == null) {
      return defaultSuffix;
    }

    CborIndex.Cursor.Mark mark = cursor.recordMark();

    if (!cursor.find(thePathPointer)) {
      return defaultSuffix;
    }

    // On success the cursor is reset to where it was before find, so the caller's iteration of
    // keys continues from the same entry.
    try {
      CborScalar keyName = cursor.readScalar();
      cursor.resetToMark(mark);

      return keyName;
    }
    catch (InvalidCborException e) {
      // If the pointer doesn't refer to a scalar then use the default
      cursor.resetToMark(mark);
      return defaultSuffix;
    }
  }

  /**
   * For a pointer such as /a/b the suffix is the last segment key "b"; this names the single topic
   * produced when the pointer selects a scalar.
   */
  private String getRootScalarPathSuffix() {
    JSONPointer.Segment lastSegment = thePointer.lastSegment();

    // The root pointer has no last segment, so use an empty suffix. Otherwise
    // take the key of the last segment.
    return lastSegment == null ? "" : lastSegment.key();
  }
}
