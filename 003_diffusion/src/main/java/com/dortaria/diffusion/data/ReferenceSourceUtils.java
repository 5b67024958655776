package com.dortaria.diffusion.data;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextAdd;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;

import java.util.Arrays;
import java.util.List;

/**
 * Useful code shared by the various reference source implementations.
 */
final class ReferenceSourceUtils {

  /**
   * This is the shared empty array. ReferenceSourceImpl tests for it by identity, so no other
   * empty array may be stored.
   */
  static final TopicViewContext[] NO_CONTEXTS = new TopicViewContext[0];
  /**
   * Topics with equal view lists share one interned array. Interned arrays must never be modified
   * in place.
   */
  private static final InternSet<TopicViewContext[]> ARRAYS = new ArrayInterner();

  private ReferenceSourceUtils() {
  }

  /**
   * Add new topic view contexts for a reference source.
   *
   * @param source the reference source
   * @param currentContexts the current array of topic view contexts
   * @param contextsToAdd the topic view contexts to add
   * @return the new array of topic view contexts
   */
  static TopicViewContext[] addContexts(
      ReferenceSource source,
      TopicViewContext[] currentContexts,
      List<TopicViewContext> contextsToAdd) {

    // An empty list returns the same array and evaluates nothing.
    if (contextsToAdd.isEmpty()) {
      return currentContexts;
    }

    // Build a new array out of the existing and added contexts.
    int currentSize = currentContexts.length;
    int newSize = currentSize + contextsToAdd.size();
    TopicViewContext[] newContexts = Arrays.copyOf(currentContexts, newSize);

    // Append the added contexts, noting whether any of them uses cursors
    boolean json = source.isJSON();
    boolean useCursors = false;
    for (int i = 0; i < contextsToAdd.size(); i++) {
      TopicViewContext context = contextsToAdd.get(i);
      // Cursors are used only for JSON sources. One added view that uses cursors turns them on for
      // the whole batch.
      useCursors = useCursors || json && context.usesCursors();
      newContexts[currentSize + i] = context;
    }

    // Evaluate the added views on the current value
    IBytes value = source.getRetainedBinaryValue();
    TopicViewEvaluationContextAdd evaluationContext = source
        .getTopicViewEvaluationContextFactory()
        .createForAdd(source, value, useCursors);

    // The mark is taken before the first view, and each view's cursor movement is undone so every
    // view starts from the same position.
    if (value != null && useCursors) {
      CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
      CborIndex.Cursor.Mark mark = cursor.recordMark();
      contextsToAdd.forEach(context -> {
        context.evaluateAdds(evaluationContext, value);
        cursor.resetToMark(mark);
      });
    }
    else {
      contextsToAdd.forEach(context -> context.evaluateAdds(evaluationContext, value));
    }
    // Added views are appended in list order. Unlike replaceContext, precedence is not consulted
    // here.
    return ARRAYS.intern(newContexts);
  }

  /**
   * Replace a topic view context.
   *
   * @param currentContexts the current array of topic view contexts
   * @param context the topic view context to add
   * @param precedence precedence of the new context among the existing
   * @return the new array of topic view contexts
   */
  static TopicViewContext[] replaceContext(
      TopicViewContext[] currentContexts,
      TopicViewContext context,
      TopicViewPrecedence precedence) {

    String viewName = context.getViewName();

    // If a topic view with the same name exists, replace it
    for (int i = 0; i < currentContexts.length; i++) {
      TopicViewContext currentContext = currentContexts[i];
      if (currentContext.getViewName().equals(viewName)) {
        // The array is copied because the interned original may be shared.
        TopicViewContext[] newContexts = Arrays.copyOf(currentContexts, currentContexts.length);
        newContexts[i] = context;
        return ARRAYS.intern(newContexts);
      }
    }

    // Find the position to insert the topic view, searching from the end
    for (int i = currentContexts.length - 1; i >= 0; i--) {
      // The search runs from the end, so the new view goes after the last context that precedes
      // it. For example, with [A,B,C] where only A precedes, the result is [A,new,B,C]. If none
      // precede, it goes at the front.
      if (currentContexts[i].precedes(context, precedence)) {
        return arrayInsert(currentContexts, i + 1, context);
      }
    }

    // Must be inserted at the front
    return arrayInsert(currentContexts, 0, context);
  }

  private static TopicViewContext[] arrayInsert(
      TopicViewContext[] original,
      int index,
      TopicViewContext context) {

    // For example, with length 3 and index 1, element 0 is copied first, then elements 1..2 move
    // to 2..3, and the new context fills slot 1, giving length 4.
    TopicViewContext[] result = new TopicViewContext[original.length + 1];
    System.arraycopy(original, 0, result, 0, index);
    System.arraycopy(original, index, result, index + 1, original.length - index);
    result[index] = context;

    return ARRAYS.intern(result);
  }

  /**
   * Re-evaluate the adds for a topic view context.
   *
   * @param source the reference source
   * @param contexts the topic view contexts
   * @param viewName the view name
   */
  static void reevaluateContextForAdds(ReferenceSource source, TopicViewContext[] contexts, String viewName) {
    TopicViewContext context = findContext(viewName, contexts);
    if (context != null) {
      IBytes value = source.getRetainedBinaryValue();
      context.evaluateAdds(
          source
              .getTopicViewEvaluationContextFactory()
              .createForAdd(source, value, source.isJSON() && context.usesCursors()),
          value);
    }
  }

  /**
   * Request each topic view to evaluate the incremental update since the topic value was set.
   *
   * @param source the reference source
   * @param contexts the topic view contexts
   * @param currentEvaluationContext the current evaluation context (update number)
   * @param oldValue pre-delta topic value
   * @param newValue post-delta topic value
   * @param delta delta
   * @return the evaluation context used
   */
  static TopicViewEvaluationContextUpdate evaluateContextsOnUpdate(
      ReferenceSource source,
      TopicViewContext[] contexts,
      TopicViewEvaluationContextUpdate currentEvaluationContext,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {

    if (contexts.length == 0) {
      return currentEvaluationContext;
    }

    // This returns null rather than the current context when there is no old or new value.
    if (oldValue == null && newValue == null) {
      // Nothing to evaluate without a value
      return null;
    }

    boolean useCursors = source.isJSON() && contextsUseCursors(contexts);
    TopicViewEvaluationContextUpdate evaluationContext = source
        .getTopicViewEvaluationContextFactory()
        .createForUpdate(source, currentEvaluationContext, oldValue, newValue, useCursors);

    if (useCursors) {
      TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
      CborIndex.Cursor oldCursor = cursors.getOldCursor();
      // Either cursor may be absent. Each cursor is marked and restored only when present.
      CborIndex.Cursor.Mark oldMark = oldCursor != null ? oldCursor.recordMark() : null;
      CborIndex.Cursor newCursor = cursors.getNewCursor();
      CborIndex.Cursor.Mark newMark = newCursor != null ? newCursor.recordMark() : null;

      for (TopicViewContext context : contexts) {
        context.evaluateUpdate(evaluationContext, oldValue, newValue, delta);
        // The context is reset between views so no evaluation state carries from one view into the
        // next.
        evaluationContext.reset();
        if (oldCursor != null) {
          oldCursor.resetToMark(oldMark);
        }
        if (newCursor != null) {
          newCursor.resetToMark(newMark);
        }
      }
    }
    else {
      for (TopicViewContext context : contexts) {
        context.evaluateUpdate(evaluationContext, oldValue, newValue, delta);
        evaluationContext.reset();
      }
    }

    return evaluationContext;
  }

  /**
   * Re-evaluate the update of a topic view context.
   *
   * <p>
   * Passes the old topic value to the topic view, along with the current
   * value for topic view evaluations as the 'new' topic value.
   * </p>
   *
   * @param source the reference source
   * @param contexts topic view contexts
   * @param viewName view to use for re-evaluation
   * @param oldValue topic value before the update
   * @param remover topic remover to remove topics
   * @return the adds to evaluate, doing nothing if the view is not found
   */
  static Evaluator.EvaluateAdds reevaluateContextForUpdate(
      ReferenceSource source,
      TopicViewContext[] contexts,
      String viewName,
      IBytes oldValue,
      ReferenceTopicRemover remover) {

    TopicViewContext context = findContext(viewName, contexts);
    if (context != null) {
      return context.reevaluateUpdate(
          source,
          oldValue,
          source.getBinaryValueForTopicViewEvaluations(),
          remover);
    }
    // If no view has that name, a no-op is returned, so callers need no null check.
    return () -> {
    };
  }

  /**
   * Remove a topic view context.
   *
   * @param viewName the view name to remove
   * @param contexts the topic view contexts
   * @return the new array of topic view contexts
   */
  static TopicViewContext[] removeContext(String viewName, TopicViewContext[] contexts) {
    for (TopicViewContext context : contexts) {
      // Only the first context with a matching name is removed.
      if (viewName.equals(context.getViewName())) {
        return arrayRemove(contexts, context);
      }
    }
    return contexts;
  }

  private static TopicViewContext[] arrayRemove(TopicViewContext[] original, TopicViewContext element) {
    final int length = original.length;
    for (int i = 0; i < length; i++) {
      if (original[i] == element) {
        // Removing the last element returns the shared sentinel, which keeps the identity test in
        // topicViewNeedsValue valid.
        if (length == 1) {
          return NO_CONTEXTS;
        }
        TopicViewContext[] result = new TopicViewContext[length - 1];
        System.arraycopy(original, 0, result, 0, i);
        // For example, with length 4 and i = 1, element 0 is kept, and elements 2..3 shift down to
        // 1..2.
        System.arraycopy(original, i + 1, result, i, length - i - 1);
        return ARRAYS.intern(result);
      }
    }

    return original;
  }

  private static boolean contextsUseCursors(TopicViewContext[] contexts) {
    for (TopicViewContext context : contexts) {
      if (context.usesCursors()) {
        return true;
      }
    }
    return false;
  }

  private static TopicViewContext findContext(String viewName, TopicViewContext[] contexts) {
    for (TopicViewContext context : contexts) {
      if (context.getViewName().equals(viewName)) {
        return context;
      }
    }
    return null;
  }

  /**
   * Interner for topic view context arrays. Shares a single instance between
   * arrays with equal contents.
   */
  private static final class ArrayInterner implements InternSet<TopicViewContext[]> {

    /**
     * Weak references let arrays that no topic still holds be garbage collected.
     */
    private final InternSet<Wrapper> delegate = new WeakInternSet<>();

    @Override
    public TopicViewContext[] intern(TopicViewContext[] contexts) {
      // This returns a previously interned array with equal contents if one exists, otherwise the
      // given array.
      return delegate.intern(new Wrapper(contexts)).array;
    }

    private static final class Wrapper {

      private final TopicViewContext[] array;

      Wrapper(TopicViewContext[] array) {
        this.array = array;
      }

      @Override
      public int hashCode() {
        // Hashing and equality are by element, so arrays with the same contexts in the same order
        // are treated as equal.
        return Arrays.hashCode(array);
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof Wrapper
            && Arrays.equals(array, ((Wrapper) o).array);
      }
    }
  }
}
