package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation of {@link Evaluator}.
 *
 *
 */
@Immutable
final class EvaluatorImpl implements Evaluator {

    /**
     * Pool of {@link PathStack}s.
     */
    private static final PathStackPool PATH_STACK_POOL = new PathStackPool();

    /**
     * The chain of processors.
     */
    private final ChainNode theChain;

    /**
     * Condition of a the topic specification for the view associated with the
     * evaluator.
     */
    private final Predicate<TopicSpecification> thisAppliesTo;

    /**
     * Whether it needs an indepedent value.
     */
    private final boolean thisNeedsIndependentValue;

    /**
     * The path prefix.
     */
    private final String thePathPrefix;

    /**
     * Whether projection is used.
     */
    private final boolean thisUsesProjection;

    /**
     * The time series value mapping, when {@link #thisUsesProjection} is true,
     * otherwise null.
     */
    private final TimeSeriesValueMapping theTimeSeriesValueMapping;

    /**
     * Whether the evaluator uses cursors (for incremental updates).
     */
    private final boolean thisUsesCursors;

    /**
     * See {@link Evaluator#valueDependentPathMapping()}.
     */
    private final boolean thisHasValueDependentPathMapping;

    /**
     * Foreign path mappings.
     */
    private final ForeignPathMappings theForeignPathMappings;

    /**
     * {@code true} if {@link #theChain} includes {@link InsertProcessor}
     * instances.
     */
    private final boolean thisHasInserts;

    /**
     * Constructor.
     *
     * @param chain
     *            configured chain of {@link ChainNode}s
     * @param appliesTo
     *            condition for whether the evaluator applies
     * @param needsIndependentValue
     *            condition for whether based on data from an independent topic
     * @param pathPrefix
     *            prefix for topics matching this view
     * @param valueMappingPointer
     *            <code>/value</code> mapping pointer, or {@code null}
     * @param usesCursors
     *            {@code true} if the evaluator will use cursors
     * @param valueDependentPathMapping
     *            see {@link Evaluator#valueDependentPathMapping()}
     * @param foreignPathMappings
     *            sub-evaluator for <code>refs</code>
     * @param hasInserts
     *            {@code true} if {@code chain} includes {@link InsertProcessor}
     */
    EvaluatorImpl(
            ChainNode chain,
            Predicate<TopicSpecification> appliesTo,
            boolean needsIndependentValue,
            String pathPrefix,
            JSONPointer valueMappingPointer,
            boolean usesCursors,
            boolean valueDependentPathMapping,
            ForeignPathMappings foreignPathMappings,
            boolean hasInserts) {
        theChain = chain;
        thisAppliesTo = appliesTo;
        thisNeedsIndependentValue = needsIndependentValue;
        thePathPrefix = pathPrefix;
        // Projection is on exactly when a value mapping pointer is given. mapTimeSeriesValue
        // relies on theTimeSeriesValueMapping being non-null whenever this flag is true.
        thisUsesProjection = valueMappingPointer != null;
        theTimeSeriesValueMapping =
                valueMappingPointer == null ? null : new TimeSeriesValueMapping(valueMappingPointer);
        thisUsesCursors = usesCursors;
        thisHasValueDependentPathMapping = valueDependentPathMapping;
        theForeignPathMappings = foreignPathMappings;
        thisHasInserts = hasInserts;
    }

    @Override
    public void evaluateAdds(
        TopicViewEvaluationContextAdd evaluationContext,
        TopicViewContext viewContext,
        IBytes value) {

        if (theForeignPathMappings == null) {
            // The stack comes from the shared pool and is released in finally on every exit.
            PathStack path = PATH_STACK_POOL.provide();
            try {
                theChain.add(evaluationContext, viewContext, path, value);
            } finally {
                PATH_STACK_POOL.release(path);
            }

        } else {
            // need to first extract values from foreign topics
            CborScalar[] scalars = theForeignPathMappings.extractForeignScalarValues(
                evaluationContext,
                viewContext,
                value,
                true);
            // Evaluation happens only when every foreign scalar was found. A null array or any
            // null element skips the add, and no scalars are stored.
            if (scalars != null && completeSetOfScalars(scalars)) {
                // Scalars are set on the context before the chain runs so that nodes can read them
                // during evaluation.
                evaluationContext.setForeignScalars(scalars);
                PathStack path = PATH_STACK_POOL.provide();
                try {
                    theChain.add(evaluationContext, viewContext, path, value);
                } finally {
                    PATH_STACK_POOL.release(path);
                }
                // only save after a successful evaluation
                viewContext.storeForeignScalars(evaluationContext.getSource(), scalars);
            }
            // else this view cannot be evaluate because of missing foreign
            // topics, and nothing to undo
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
            PathStack path = PATH_STACK_POOL.provide();
            try {
                theChain.update(evaluationContext, viewContext, path, oldValue, newValue, delta);
            } finally {
                PATH_STACK_POOL.release(path);
            }

        } else {
            // need to first extract values from foreign topics
            CborScalar[] newScalars = theForeignPathMappings.extractForeignScalarValues(
                evaluationContext,
                viewContext,
                newValue,
                false);
            if (newScalars == null) {
                // this node has been removed from the tree and its value is
                // empty - ignore
                return;
            }
            ReferenceSource source = evaluationContext.getSource();
            // These are the scalars stored by the last successful add or reevaluation; null means
            // none are stored.
            CborScalar[] oldScalars = viewContext.getForeignScalars(source);
            if (oldScalars == null && !completeSetOfScalars(newScalars)) {
                // scalars not referenced at the time of the add and still not
                // available - there is nothing to be done for this view
                return;
            } else if (Arrays.equals(oldScalars, newScalars)) {
                // This branch is reached only when the foreign values are unchanged element by
                // element. The derived paths are still valid, so an incremental update through the
                // chain is enough.
                evaluationContext.setForeignScalars(newScalars);
                PathStack path = PATH_STACK_POOL.provide();
                try {
                    theChain.update(evaluationContext, viewContext, path, oldValue, newValue, delta);
                } finally {
                    PATH_STACK_POOL.release(path);
                }
            } else {
                // This covers any change in foreign values, and also scalars becoming complete for
                // the first time: Arrays.equals(null, newScalars) is false. In either case a full
                // reevaluation is requested instead of an incremental update.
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
        if (theForeignPathMappings != null) {
            // With foreign mappings, the scalars are rebuilt from scratch instead of replaying
            // removals through cursors.
            return reevaluateUpdateForForeignScalars(source, viewContext, newValue, remover);
        } else {
            TopicViewEvaluationContextFactory evaluationContextFactory = source.getTopicViewEvaluationContextFactory();
            // emulate update where newValue is an insert
            TopicViewEvaluationContext evaluationContext =
                    evaluationContextFactory.createForReevaluateRemovals(
                            source,
                            oldValue,
                            newValue,
                            source.isJSON() && viewContext.usesCursors(),
                            remover);

            // capture the post removal state of the cursors
            TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
            // The stack is released only inside the returned EvaluateAdds. It stays out of the
            // pool between the removal pass and the add pass, so callers must run the callback for
            // it to go back.
            PathStack path = PATH_STACK_POOL.provide();
            // Marks are recorded before the removal pass and restored after it. The add pass then
            // starts from the same cursor positions the removal pass saw.
            if (cursors != null) {
                CborIndex.Cursor oldCursor = cursors.getOldCursor();
                CborIndex.Cursor.Mark oldMark = oldCursor != null ? oldCursor.recordMark() : null;
                CborIndex.Cursor newCursor = cursors.getNewCursor();
                CborIndex.Cursor.Mark newMark = newCursor != null ? newCursor.recordMark() : null;
                theChain.update(evaluationContext, viewContext, path, oldValue, newValue, null);
                if (oldCursor != null) {
                    oldCursor.resetToMark(oldMark);
                }
                if (newCursor != null) {
                    newCursor.resetToMark(newMark);
                }
            } else {
                theChain.update(evaluationContext, viewContext, path, oldValue, newValue, null);
            }

            // The add pass uses a fresh context over the same cursors, then releases the stack,
            // which must be empty by then.
            return () -> {
                try {
                    // evaluate the add using captured state of cursors
                    theChain.update(
                            evaluationContextFactory.createForAddWithCursors(source, cursors),
                            viewContext,
                            path,
                            oldValue,
                            newValue,
                            null);
                } finally {
                    PATH_STACK_POOL.release(path);
                }
            };
        }
    }

    /**
     * Reevaluate an update for a topic view that includes foreign path
     * mappings.
     *
     * <p>
     * Can only reevaluate if all foreign scalars exist.
     *
     * @param source
     *            the src topic
     * @param viewContext
     *            the topic view context
     * @param newValue
     *            the new value of the topic
     * @param remover
     *            the reference topic remover
     * @return an {@link EvaluateAdds} instance
     */
    private EvaluateAdds reevaluateUpdateForForeignScalars(
            ReferenceSource source,
            TopicViewContext viewContext,
            IBytes newValue,
            ReferenceTopicRemover remover) {
        // search for removed scalars
        viewContext.removalsForForeignScalars(source, remover);
        // need to determine whether all foreign topics are still available
        TopicViewEvaluationContextAdd addContext =
                source.getTopicViewEvaluationContextFactory().createForAdd(source, newValue, true);
        CborScalar[] newScalars =
                theForeignPathMappings.extractForeignScalarValues(addContext, viewContext, newValue, false);
        if (newScalars != null && completeSetOfScalars(newScalars)) {
            // Stored scalars are replaced before the deferred add runs, so a later evaluateUpdate
            // compares against these values.
            viewContext.storeForeignScalars(source, newScalars);
            addContext.setForeignScalars(newScalars);
            // can replace with new scalars
            return () -> {
                PathStack path = PATH_STACK_POOL.provide();
                try {
                    theChain.add(addContext, viewContext, path, newValue);
                } finally {
                    PATH_STACK_POOL.release(path);
                }
            };
        } else {
            // still missing values - remove scalars
            viewContext.storeForeignScalars(source, null);
            // Stored scalars were cleared, so the next update sees oldScalars as null. It does
            // nothing until a complete set appears, then requests reevaluation.
            return () -> {};
        }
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
    public IBytes mapTimeSeriesValue(final IBytes value) {
        // A null value passes through unchanged, as does every value when no projection is
        // configured.
        if (value == null || !thisUsesProjection) {
            return value;
        } else {
            return theTimeSeriesValueMapping.newValue(value);
        }
    }

    @Override
    public boolean hasForeignPathMappings() {
        return theForeignPathMappings != null;
    }

    @Override
    public void onTopicRemoved(ReferenceSource topic) {
        // The chain is walked only when it holds InsertProcessor nodes. The walk stops at
        // ChainNode.TERMINATOR, so every chain must end there.
        if (thisHasInserts) {
            int topicId = topic.getTopicId();
            for (ChainNode n = theChain; n != ChainNode.TERMINATOR; n = n.next()) {
                if (n instanceof InsertProcessor) {
                    ((InsertProcessor) n).onTopicRemoved(topicId);
                }
            }
        }
    }

    /**
     * @return the chain
     */
    ChainNode getChain() {
        return theChain;
    }

    @Override
    public int hashCode() {
        // The hash uses only the chain while equals also compares foreign mappings, so equal
        // evaluators always share a hash. The prefix, appliesTo and flags take no part in
        // equality.
        return theChain.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof EvaluatorImpl)) {
            return false;
        }
        EvaluatorImpl other = (EvaluatorImpl) obj;
        return theChain.equals(other.theChain) && Objects.equals(theForeignPathMappings, other.theForeignPathMappings);
    }

    /**
     * Checks whether all foreign scalar values are available.
     *
     * @param scalars
     *            the scalar values
     * @return {@code true} if all foreign values were available
     */
    private static boolean completeSetOfScalars(CborScalar[] scalars) {
        // An empty array counts as a complete set.
        for (CborScalar scalar : scalars) {
            if (scalar == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A pool of {@link PathStack}s.
     */
    @ThreadSafe
    private static final class PathStackPool {
        /**
         * The pool.
         */
        @GuardedBy("this")
        private final Deque<PathStack> pool = new ArrayDeque<>();

        /**
         * @return a {@link PathStack}
         */
        PathStack provide() {
            PathStack cached;
            synchronized (this) {
                // The lock covers only the deque. When the pool is empty, a new stack is created
                // outside the lock, so the pool holds at most as many stacks as were ever in use
                // at once.
                cached = pool.poll();
            }
            return cached == null ? new PathStack() : cached;
        }

        /**
         * @param ps
         *            the {@link PathStack}
         */
        void release(PathStack ps) {
            // Processors push and pop in pairs, so a returned stack should be empty. The check is
            // made before the stack rejoins the pool and reaches the next caller.
            ps.assertEmpty();
            synchronized (this) {
                // push and poll both work at the head of the deque, so the most recently released
                // stack is reused first.
                pool.push(ps);
            }
        }
    }
}
