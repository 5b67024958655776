/*
 * Stateless helpers that keep a topic's topic view contexts as arrays that are never changed after
 * they are built, and run view evaluation against them. Each change builds a new array (copy,
 * insert at a position, or remove one element) and passes it through an interner that compares by
 * content, so topics with equal context lists can share one array instance. Callers hold the topic
 * lock and store the returned array in their own field. Evaluation builds an add or update
 * evaluation context from the source's factory, with CBOR cursors only for JSON topics, and
 * rewinds the cursors between contexts so that each context starts from the same position.
 */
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
 * Utils class offering common logic for topic-view enabled topics.
 *
 */
final class ReferenceSourceUtils {
    /**
     * Shared empty sentinel; ReferenceSourceImpl compares against this instance by identity, so
     * arrayRemove returns it instead of allocating an empty array.
     */
    static final TopicViewContext[] NO_CONTEXTS = new TopicViewContext[0];

    /**
     * Interns arrays by their content through the Wrapper class below.
     */
    private static final InternSet<TopicViewContext[]> ARRAYS = new ArrayInterner();

    /**
     * Hidden constructor.
     */
    private ReferenceSourceUtils() {
    }

    static TopicViewContext[] addContexts(
        final ReferenceSource source,
        final TopicViewContext[] currentContexts,
        final List<TopicViewContext> contextsToAdd) {
        // With nothing to add, no array copy and no evaluation context are made.
        if (contextsToAdd.isEmpty()) {
            return currentContexts;
        }

        final int currentSize = currentContexts.length;
        final int newSize = currentSize + contextsToAdd.size();
        // For example, with 2 current contexts and 3 to add, the copy has 5 slots: the first 2 are
        // copied and the loop fills slots 2 to 4.
        final TopicViewContext[] newContexts = Arrays.copyOf(currentContexts, newSize);

        final boolean json = source.isJSON();
        boolean useCursors = false;

        for (int i = 0; i < contextsToAdd.size(); ++i) {
            final TopicViewContext context = contextsToAdd.get(i);
            // Cursors are requested once any new context uses them on a JSON topic, and the flag
            // then stays true for the rest of the loop.
            useCursors = useCursors || (json && context.usesCursors());
            newContexts[currentSize + i] = context;
        }

        // The value of the topic to be passed to all the new contexts
        // being added.
        final IBytes value = source.getRetainedBinaryValue();

        // Create the evaluation context and pass it to all the new
        // contexts.
        final TopicViewEvaluationContextAdd evaluationContext =
            source
                .getTopicViewEvaluationContextFactory()
                .createForAdd(source, value, useCursors);

        // The cursor path needs a value to index; with a null value, or with no cursors requested,
        // each context is evaluated directly.
        if (value != null && useCursors) {
            final CborIndex.Cursor cursor = evaluationContext.getCursors().getNewCursor();
            // The mark is taken before the first context runs, and resetting to it after each
            // context means every context reads from the same starting position.
            final CborIndex.Cursor.Mark mark = cursor.recordMark();
            contextsToAdd.forEach(
                context -> {
                    context.evaluateAdds(
                        evaluationContext,
                        value);
                    cursor.resetToMark(mark);
                });
        }
        else {
            contextsToAdd.forEach(context -> context.evaluateAdds(evaluationContext, value));
        }

        // The interner may return an existing array with equal content instead of newContexts.
        return ARRAYS.intern(newContexts);
    }

    static TopicViewContext[] replaceContext(
        final TopicViewContext[] currentContexts,
        final TopicViewContext context,
        final TopicViewPrecedence precedence) {
        final String viewName = context.getViewName();
        for (int i = 0; i < currentContexts.length; ++i) {
            final TopicViewContext currentContext = currentContexts[i];
            // The first context with a matching view name is replaced at the same index, so order
            // and length stay the same and the name never appears twice.
            if (currentContext.getViewName().equals(viewName)) {
                final TopicViewContext[] newContexts =
                    Arrays.copyOf(
                        currentContexts,
                        currentContexts.length);
                newContexts[i] = context;
                return ARRAYS.intern(newContexts);
            }
        }

        // Scans from the end for the last context that precedes the new one and inserts after it;
        // for [A,B,C] where C does not precede but B does, the insert index is 2, giving
        // [A,B,new,C].
        for (int i = currentContexts.length - 1; 0 <= i; --i) {
            if (currentContexts[i].precedes(context, precedence)) {
                return arrayInsert(
                    currentContexts,
                    i + 1,
                    context);
            }
        }
        // When nothing precedes the context, including when the array is empty, it goes to the
        // front.
        return arrayInsert(
            currentContexts,
            0,
            context);
    }

    private static TopicViewContext[] arrayInsert(
        TopicViewContext[] original,
        int index,
        TopicViewContext context) {
        final TopicViewContext[] result =
            new TopicViewContext[original.length + 1];
        // Copies the prefix before index, then shifts the rest one slot right; for length 3 and
        // index 1, one element is copied to slot 0 and two to slots 2 and 3, and slot 1 takes the
        // context.
        System.arraycopy(original, 0, result, 0, index);
        System.arraycopy(
            original,
            index,
            result,
            index + 1,
            original.length - index);
        result[index] = context;
        return ARRAYS.intern(result);
    }

    static void reevaluateContextForAdds(
        final ReferenceSource source,
        final TopicViewContext[] contexts,
        final String viewName) {
        // A null result, for a removed topic or an unknown view name, means nothing is evaluated.
        final TopicViewContext context = findContext(source, viewName, contexts);

        if (context != null) {
            final IBytes value = source.getRetainedBinaryValue();
            // Unlike addContexts, the cursor choice depends only on this one context.
            final TopicViewEvaluationContextAdd evaluationContext =
                source
                    .getTopicViewEvaluationContextFactory()
                    .createForAdd(
                        source,
                        value,
                        source.isJSON() && context.usesCursors());
            context.evaluateAdds(
                evaluationContext,
                value);
        }
    }

    static void evaluateContextsOnUpdate(
        final ReferenceSource source,
        final TopicViewContext[] contexts,
        final TopicViewEvaluationContextUpdate currentEvaluationContext,
        final IBytes oldValue,
        final IBytes newValue,
        final IBytes delta) {
        // When both values are null there is nothing for any context to evaluate.
        if (oldValue != null || newValue != null) {
            // One context that uses cursors turns them on for the shared evaluation context, which
            // every context then receives.
            final boolean useCursors = source.isJSON() && contextsUseCursors(contexts);
            final TopicViewEvaluationContextUpdate evaluationContext =
                source
                    .getTopicViewEvaluationContextFactory()
                    .createForUpdate(
                        source,
                        currentEvaluationContext,
                        oldValue,
                        newValue,
                        useCursors);
            if (useCursors) {
                final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
                final CborIndex.Cursor oldCursor = cursors.getOldCursor();
                // The factory can leave either cursor null, so a mark is only recorded, and later
                // reset to, for a cursor that exists.
                final CborIndex.Cursor.Mark oldMark = null != oldCursor ? oldCursor.recordMark() : null;
                final CborIndex.Cursor newCursor = cursors.getNewCursor();
                final CborIndex.Cursor.Mark newMark = null != newCursor ? newCursor.recordMark() : null;
                for (final TopicViewContext context : contexts) {
                    context.evaluateUpdate(
                        evaluationContext,
                        oldValue,
                        newValue,
                        delta);
                    // Resetting the evaluation context after each context keeps state from one
                    // context out of the next; the cursors are rewound afterwards.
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
                for (final TopicViewContext context : contexts) {
                    context.evaluateUpdate(
                        evaluationContext,
                        oldValue,
                        newValue,
                        delta);
                    evaluationContext.reset();
                }
            }
        }
    }

    static Evaluator.EvaluateAdds reevaluateContextForUpdate(
        final ReferenceSource source,
        final TopicViewContext[] contexts,
        final String viewName,
        final IBytes oldValue,
        final ReferenceTopicRemover remover) {
        final TopicViewContext context = findContext(source, viewName, contexts);
        if (context != null) {
            // Reevaluation reads getBinaryValueForTopicViewEvaluations, not the retained value
            // that the add paths use.
            return context.reevaluateUpdate(
                source,
                oldValue,
                source.getBinaryValueForTopicViewEvaluations(),
                remover);
        }

        // A no-op result lets callers run the returned adds without a null check.
        return () -> {
            // do nothing
        };
    }

    static TopicViewContext[] removeContext(
        final String viewName,
        final TopicViewContext[] contexts) {
        for (final TopicViewContext context : contexts) {
            if (viewName.equals(context.getViewName())) {
                // Only the first context whose view name matches is removed.
                return arrayRemove(contexts, context);
            }
        }

        return contexts;
    }

    static void notifyViewsOfTopicRemoval(
        final ReferenceSource topic,
        final TopicViewContext[] contexts) {
        for (final TopicViewContext context : contexts) {
            // Each attached view's evaluator is told, through the context's view, that this topic
            // is gone.
            context.getView().getEvaluator().onTopicRemoved(topic);
        }
    }

    private static TopicViewContext[] arrayRemove(
        final TopicViewContext[] original,
        final TopicViewContext element) {
        int index = -1;

        // Find the index of the element in the array
        final int length = original.length;
        for (int i = 0; i < length; i++) {
            // An identity match is enough, because removeContext passes an element taken from this
            // same array.
            if (original[i] == element) {
                index = i;
                break;
            }
        }

        // Is the element in the array?
        if (index >= 0) {
            // Removing the last element returns the sentinel, so the identity test in
            // hasTopicViews sees no views.
            if (length == 1) {
                return NO_CONTEXTS;
            }

            final TopicViewContext[] result =
                new TopicViewContext[length - 1];
            // For length 4 and index 1, one element is copied before the gap and elements 2 and 3
            // move down to slots 1 and 2.
            System.arraycopy(original, 0, result, 0, index);
            System.arraycopy(
                original,
                index + 1,
                result,
                index,
                length - index - 1);
            return ARRAYS.intern(result);
        }

        // An element that is not in the array leaves it unchanged.
        return original;
    }

    private static boolean contextsUseCursors(
        final TopicViewContext[] contexts) {
        // Stops at the first context that uses cursors.
        for (final TopicViewContext context : contexts) {
            if (context.usesCursors()) {
                return true;
            }
        }

        return false;
    }

    private static TopicViewContext findContext(
        final ReferenceSource source,
        final String viewName,
        final TopicViewContext[] contexts) {
        // Don't evaluate for a removed topic.
        if (source.isRemoved()) {
            // A removed topic yields no context, so reevaluation for it does nothing.
            return null;
        }

        final int length = contexts.length;
        for (int i = 0; i < length; i++) {
            final TopicViewContext context = contexts[i];
            // The first context with a matching name is returned.
            if (context.getViewName().equals(viewName)) {
                return context;
            }
        }

        return null;
    }

    /**
     * Java arrays compare by identity, so they are wrapped to let the interner match arrays by
     * length and elements.
     */
    private static final class ArrayInterner implements InternSet<TopicViewContext[]> {

        private final InternSet<Wrapper> delegate = new WeakInternSet<>();

        @Override
        public TopicViewContext[] intern(final TopicViewContext[] array) {
            // A new Wrapper is made on each call; if an equal one is already held, its array is
            // returned in place of the one passed in.
            return delegate.intern(new Wrapper(array)).array;
        }

        /**
         * Wrapper for elements to store against weak references so it can
         * effectively compare variable length arrays.
         *
         */
        private static final class Wrapper {

            private final TopicViewContext[] array;

            Wrapper(TopicViewContext[] array) {
                this.array = array;
            }

            /**
             * Compute the hashcode of the object for this wrapper.
             */
            @Override
            public int hashCode() {
                // The element-wise hash agrees with the element-wise equals below, as the
                // interner's lookup requires.
                return Arrays.hashCode(array);
            }

            /**
             * Is the passed Wrapper equal to this one?
             */
            @Override
            public boolean equals(Object other) {
                // Two arrays are equal when they have the same length and equal elements in the
                // same order, as decided by TopicViewContext.equals.
                return other instanceof Wrapper &&
                    Arrays.equals(
                        array,
                        ((Wrapper) other).array);
            }
        }

    }
}
