/*
 * Applies a fixed set of JSON patch operations to each non-scalar JSON value flowing down a topic
 * view chain and forwards the patched result. Add, update and remove are translated so that the
 * next node sees a value only while its patch succeeds. Depending on which side patches, an
 * incoming update may reach the next node as an add, an update or a remove. Patched old values are
 * recomputed from the old cursor on each call rather than stored.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link ChainNode} which patches value updates.
 */
@Immutable
final class PatchProcessor extends AbstractChainNode {
  private static final Logger LOG =
      I18nLogger.getLogger(PatchProcessor.class);

  /**
   * Passed whole to the view context for every value; they alone determine equality and hash.
   */
  private final PatchOperation[] thePatchOperations;

  PatchProcessor(ChainNode nextNode, PatchTransformation transformation) {
    super(nextNode);
    thePatchOperations = transformation.getPatchOperations();
  }

  /**
   * Null JSON values, scalars and failed patches forward nothing, so the next node never sees such
   * a value.
   */
  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes value) {
    if (!TopicViewUtils.isNullJSONValue(value)) {
      final CborIndex.Cursor cursor =
          evaluationContext.getCursors().getNewCursor();
      if (cursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
        final IBytes patchedValue =
            patchValue(cursor.readValueShared(), evaluationContext, viewContext);
        if (patchedValue != null) {
          try {
            // The patched bytes become the context's new value and are read downstream through the
            // cursor.
            evaluationContext
                .withNewValue(patchedValue)
                .add(next(), viewContext, path, VALUE_FROM_CURSOR);
          }
          catch (IOException ex) {
            LOG.error("TOPIC_VIEW_INVALID_JSON", "patched value", ex);
          }
        }
      }
    }
  }

  /**
   * Example: an old value whose patch failed and a new value whose patch succeeds reach the next
   * node as an add. The reverse reaches it as a remove of the old patched value, and when both
   * fail nothing is sent.
   */
  @Override
  public void update(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {
    // A missing or scalar old value, or a failed patch, is treated as absent on that side.
    final IBytes oldPatchedValue = patchOldValue(evaluationContext, viewContext);

    final CborIndex.Cursor newCursor =
        evaluationContext.getCursors().getNewCursor();
    final IBytes newPatchedValue;
    if (newCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
      newPatchedValue =
          patchValue(newCursor.readValueShared(), evaluationContext, viewContext);
    }
    else {
      newPatchedValue = null;
    }

    if (oldPatchedValue == null) {
      if (newPatchedValue != null) {
        try {
          evaluationContext
              .withNewValue(newPatchedValue)
              .add(next(), viewContext, path, VALUE_FROM_CURSOR);
        }
        catch (IOException ex) {
          LOG.error("TOPIC_VIEW_INVALID_JSON", "patched value", ex);
        }
      }
    }
    else {
      if (newPatchedValue != null) {
        try {
          // The old side is passed as patched bytes and the new side through the cursor.
          evaluationContext
              .withNewValue(newPatchedValue)
              .update(
                  next(),
                  viewContext,
                  path,
                  oldPatchedValue,
                  VALUE_FROM_CURSOR,
                  // No delta because it's incorrect
                  null);
        }
        catch (IOException ex) {
          LOG.error("TOPIC_VIEW_INVALID_JSON", "patched value", ex);
        }
      }
      else {
        evaluationContext.remove(next(), viewContext, path, oldPatchedValue);
      }
    }

  }


  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue) {
    // Only the patched old value was passed on, so only it is removed.
    if (!TopicViewUtils.isNullJSONValue(oldValue)) {
      // The patch is recomputed from the old cursor, so it matches what was forwarded only if
      // patching the same old value gives the same result again.
      final IBytes oldPatchedValue = patchOldValue(evaluationContext, viewContext);
      if (oldPatchedValue != null) {
        evaluationContext.remove(next(), viewContext, path, oldPatchedValue);
      }
    }
  }

  /**
   * @return the patched old value, or null where the old value is missing or scalar or the patch
   *         fails
   */
  private IBytes patchOldValue(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext) {
    final CborIndex.Cursor oldCursor =
        evaluationContext.getCursors().getOldCursor();
    if (oldCursor != null &&
        oldCursor.type() != CborIndex.Cursor.NodeType.SCALAR) {
      return patchValue(oldCursor.readValueShared(), evaluationContext, viewContext);
    }
    return null;
  }

  /**
   * Returns null on JSONPatchException; any other exception from patchJSONValue propagates to the
   * caller.
   */
  private IBytes patchValue(
      IBytes value,
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext) {
    try {
      return viewContext.patchJSONValue(value, thePatchOperations);
    }
    catch (final JSONPatchException ex) {
      // A failed patch is only logged at debug or trace level and the
      // value is dropped
      if (LOG.isTraceEnabled()) {
        // Trace logging includes the full exception, while debug logging records only its message.
        LOG.trace(
            "JSON patch {} failed processing topic view {} for topic {}",
            thePatchOperations,
            viewContext,
            evaluationContext.getSource().getPath(),
            ex);
      }
      else if (LOG.isDebugEnabled()) {
        LOG.debug(
            "JSON patch {} failed processing topic view {} for topic {} with {}",
            thePatchOperations,
            viewContext,
            evaluationContext.getSource().getPath(),
            ex.getMessage());
      }
    }
    return null;
  }

  PatchOperation[] getPatchOperations() {
    return thePatchOperations;
  }

  @Override
  int nodeHashCode() {
    // deepHashCode and Arrays.equals both compare elements in order, so nodes with equal
    // operations in the same order are equal and hash alike.
    return Arrays.deepHashCode(thePatchOperations);
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (obj instanceof PatchProcessor) {
      final PatchProcessor other = (PatchProcessor) obj;
      return Arrays.equals(thePatchOperations, other.thePatchOperations);
    }
    return false;
  }

}
