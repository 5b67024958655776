package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link Evaluator}.
 */
@Immutable
final class EvaluatorImpl implements Evaluator {
  /**
   * The first node of the processing chain. Equality and the hash code use only the chain and the
   * foreign path mappings; the predicate, prefix and flags are ignored.
   */
  private final ChainNode theChain;
  private final Predicate<TopicSpecification> thisAppliesTo;
  private final boolean thisNeedsIndependentValue;
  private final String thePathPrefix;
  private final boolean thisUsesCursors;
  private final boolean thisUsesProjection;
  private final TimeSeriesValueMapping theTimeSeriesValueMapping;
  private final boolean thisHasValueDependentPathMapping;
  private final ForeignPathMappings theForeignPathMappings;

  /**
   * Constructor.
   *
   * @param chain
   *          the start of the processing chain for the evaluator
   * @param appliesTo
   *          predicate for demultiplexing
   * @param needsIndependentValue
   *          whether the evaluator requires a value that can be used in addition to the chain result, e.g., a JSON
   *          Pointer mapping used in a delta.
   * @param pathPrefix
   *          the prefix for inclusion paths.
   * @param valueMappingPointer
   *          A non-null JSON Pointer will be used in mapping time series values.
   * @param usesCursors
   *          indicates if the evaluator uses cursors.
   * @param valueDependentPathMapping
   *          indicates that the evaluator potentially uses a value dependent path-mapping
   * @param foreignPathMappings
   *          mappings to foreign topics data.
   */
  /* package */EvaluatorImpl(
      ChainNode chain,
      Predicate<TopicSpecification> appliesTo,
      boolean needsIndependentValue,
      String pathPrefix,
      JSONPointer valueMappingPointer,
      boolean usesCursors,
      boolean valueDependentPathMapping,
      ForeignPathMappings foreignPathMappings) {
    theChain = chain;
    thisAppliesTo = appliesTo;
    thisNeedsIndependentValue = needsIndependentValue;
    thePathPrefix = pathPrefix;
    // A projection is used exactly when a value mapping pointer is given, so
    // theTimeSeriesValueMapping is non-null whenever thisUsesProjection is true.
    thisUsesProjection = valueMappingPointer != null;
    theTimeSeriesValueMapping =
        valueMappingPointer == null ? null : new TimeSeriesValueMapping(valueMappingPointer);
    thisUsesCursors = usesCursors;
    thisHasValueDependentPathMapping = valueDependentPathMapping;
    theForeignPathMappings = foreignPathMappings;
  }

  @Override
  public void evaluateAdds(
      TopicViewEvaluationContextAdd evaluationContext,
      TopicViewContext viewContext,
      IBytes value) {
    // Without foreign path mappings the chain runs directly. Each node must pop what it pushes, so
    // the path stack must be empty afterwards.
    if (theForeignPathMappings == null) {
      final PathStack path = new PathStack();
      theChain.add(evaluationContext, viewContext, path, value);
      path.assertEmpty();
    }
    else {
      // Evaluate the foreign scalars / capture topics needed
      CborScalar[] scalars =
          theForeignPathMappings.extractForeignScalarValues(
              evaluationContext,
              viewContext,
              value,
              true);
      // Adds happen only when every foreign scalar resolved. A null array or any null element
      // means nothing is added and nothing is stored for the source.
      if (scalars != null && completeSetOfScalars(scalars)) {
        // The scalars are set on the context before the chain runs so that nodes can read them.
        // They are stored after, so that later updates can compare against them.
        evaluationContext.setForeignScalars(scalars);
        // Evaluate against main chain
        final PathStack path = new PathStack();
        theChain.add(evaluationContext, viewContext, path, value);
        path.assertEmpty();
        // Store foreign scalars in the source's context
        viewContext.storeForeignScalars(evaluationContext.getSource(), scalars);
      }
    }
  }

  @Override
  public void evaluateUpdate(
      TopicViewEvaluationContextUpdate evaluationContext,
      TopicViewContext viewContext,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {
    if (theForeignPathMappings == null) {
      final PathStack path = new PathStack();
      theChain.update(evaluationContext, viewContext, path, oldValue, newValue, delta);
      path.assertEmpty();
    }
    else {
      // Calculate the current foreign paths
      final CborScalar[] newScalars =
          theForeignPathMappings.extractForeignScalarValues(
              evaluationContext,
              viewContext,
              newValue,
              false);
      // A null result means the new value could not be resolved, so the update is dropped.
      if (newScalars == null) {
        // Value was invalid and it is now not possible to fully resolve the updates
        return;
      }
      // Try to get stored foreign scalars
      final ReferenceSource source = evaluationContext.getSource();
      final CborScalar[] oldScalars = viewContext.getForeignScalars(source);
      // No stored scalars and an incomplete new set means nothing was added before and nothing can
      // be added now. Stored scalars with an incomplete new set fall through to re-evaluation.
      if (oldScalars == null && !completeSetOfScalars(newScalars)) {
        return;
      }
      // Only unchanged scalars allow an incremental update. A null old array never equals the
      // non-null new one, so a first complete set also triggers re-evaluation.
      if (Arrays.equals(oldScalars, newScalars)) {
        evaluationContext.setForeignScalars(newScalars);
        // Evaluate against main chain
        final PathStack path = new PathStack();
        theChain.update(evaluationContext, viewContext, path, oldValue, newValue, delta);
        path.assertEmpty();
      }
      else {
        // Rather than attempting to identify and process the transitions we revert to re-evaluation
        evaluationContext.requestReevaluation(viewContext);
      }
    }
  }

  @Override
  public EvaluateAdds reevaluateUpdate(
      ReferenceSource source,
      TopicViewContext viewContext,
      IBytes oldValue,
      IBytes newValue,
      ReferenceTopicRemover remover) {
    // With foreign mappings, the old derived topics are retracted and then re-added, rather than
    // diffed.
    if (theForeignPathMappings != null) {
      return reevaluateUpdateForForeignScalars(source, viewContext, newValue, remover);
    }
    final TopicViewEvaluationContextFactory evaluationContextFactory =
        source.getTopicViewEvaluationContextFactory();
    // Cursors are requested only for JSON sources when the view uses cursors; otherwise getCursors
    // may be null.
    final TopicViewEvaluationContext evaluationContext =
        evaluationContextFactory.createForReevaluateRemovals(
            source,
            oldValue,
            newValue,
            source.isJSON() && viewContext.usesCursors(),
            remover);
    final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
    final PathStack path = new PathStack();
    // Marks are taken before the removal pass and restored after it, so the deferred add pass
    // starts both cursors from the same positions.
    if (cursors != null) {
      final CborIndex.Cursor oldCursor = cursors.getOldCursor();
      final CborIndex.Cursor.Mark oldMark = oldCursor != null ? oldCursor.recordMark() : null;
      final CborIndex.Cursor newCursor = cursors.getNewCursor();
      final CborIndex.Cursor.Mark newMark = newCursor != null ? newCursor.recordMark() : null;
      theChain.update(evaluationContext, viewContext, path, oldValue, newValue, null);
      if (oldCursor != null) {
        oldCursor.resetToMark(oldMark);
      }
      if (newCursor != null) {
        newCursor.resetToMark(newMark);
      }
    }
    else {
      theChain.update(evaluationContext, viewContext, path, oldValue, newValue, null);
    }
    path.assertEmpty();

    // The add phase runs later. It reuses the cursors and this path stack, which is empty after
    // the assertion above.
    return () -> theChain.update(
        evaluationContextFactory
            .createForAddWithCursors(source, cursors),
        viewContext,
        path,
        oldValue,
        newValue,
        null);
  }

  /**
   * Retracts everything held for the source, then recomputes the scalars from the new value. The
   * stored scalars are updated before returning so that later calls to evaluateUpdate compare
   * against them.
   */
  private EvaluateAdds reevaluateUpdateForForeignScalars(
      ReferenceSource source,
      TopicViewContext viewContext,
      IBytes newValue,
      ReferenceTopicRemover remover) {
    // Retract based on the old value
    viewContext.removalsForForeignScalars(source, remover);
    // Create an add context for the new value
    final TopicViewEvaluationContextAdd addContext =
        source
            .getTopicViewEvaluationContextFactory()
            .createForAdd(source, newValue, true);
    // Extract the new scalars
    CborScalar[] newScalars =
        theForeignPathMappings.extractForeignScalarValues(
            addContext,
            viewContext,
            newValue,
            false);
    // An unresolvable value clears the stored scalars and yields a no-op, so nothing is re-added.
    if (newScalars == null || !completeSetOfScalars(newScalars)) {
      viewContext.storeForeignScalars(source, null);
      // Scalars cannot be resolved
      return () -> {
        // Nothing to do
      };
    }
    // Store the new scalars used
    viewContext.storeForeignScalars(source, newScalars);
    // Now evaluate the value
    addContext.setForeignScalars(newScalars);
    return () -> theChain.add(addContext, viewContext, new PathStack(), newValue);
  }

  @Override
  public boolean appliesTo(TopicSpecification specification) {
    return thisAppliesTo.test(specification);
  }

  @Override
  public boolean needsIndependentValue() {
    return thisNeedsIndependentValue;
  }

  @Override
  public String getPathPrefix() {
    return thePathPrefix;
  }

  @Override
  public boolean usesCursors() {
    return thisUsesCursors;
  }

  @Override
  public boolean valueDependentPathMapping() {
    return thisHasValueDependentPathMapping;
  }

  @Override
  public IBytes mapTimeSeriesValue(IBytes value) {
    // Null values, and all values when there is no projection, pass through unchanged.
    if (value == null || !thisUsesProjection) {
      return value;
    }
    else {
      return theTimeSeriesValueMapping.newValue(value);
    }
  }

  @Override
  public boolean hasForeignPathMappings() {
    return theForeignPathMappings != null;
  }

  /* package */ChainNode getChain() {
    return theChain;
  }

  @Override
  public int hashCode() {
    // This is consistent with equals, because equal evaluators always have equal chains.
    return theChain.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof EvaluatorImpl)) {
      return false;
    }
    final EvaluatorImpl other = (EvaluatorImpl) obj;
    return theChain.equals(other.theChain)
        && Objects.equals(theForeignPathMappings, other.theForeignPathMappings);
  }

  /**
   * An empty array counts as complete.
   */
  private static boolean completeSetOfScalars(CborScalar[] scalars) {
    for (CborScalar scalar : scalars) {
      if (scalar == null) {
        return false;
      }
    }
    return true;
  }
}
