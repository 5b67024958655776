/*
 * Creates the contexts used to evaluate source topic values against topic views, for adds, updates
 * and removal re-evaluation. When cursors are requested, each value is indexed as CBOR and a
 * cursor is created over it. Update contexts draw a number from a counter shared by every thread
 * using this factory, unless they continue an existing update. Removal contexts carry a remover
 * that receives the reference topics the new value no longer produces.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link TopicViewEvaluationContextFactory}.
 */
@ThreadSafe
public final class TopicViewEvaluationContextFactoryImpl implements TopicViewEvaluationContextFactory {

    /**
     * Shared across threads, so incrementAndGet gives each fresh update its own number; the first
     * update gets 1.
     */
    private final AtomicLong theUpdateNumbers = new AtomicLong();

    @Override
    public TopicViewEvaluationContextAdd createForAdd(ReferenceSource source, IBytes value, boolean useCursors) {
        // An add has no old value, so the old cursor is always null; when useCursors is false no
        // Cursors object is made and the context gets null.
        return new TopicViewEvaluationContextAdd(source, useCursors ? new CursorsImpl(null, cursor(value)) : null);
    }

    @Override
    public TopicViewEvaluationContextAdd createForAddWithCursors(
        ReferenceSource source,
        TopicViewEvaluationContext.Cursors cursors) {
        return new TopicViewEvaluationContextAdd(source, cursors);
    }

    @Override
    public TopicViewEvaluationContextUpdate createForUpdate(
        ReferenceSource source,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors) {
        // An update caused by another update reuses that update's number, so reference topics
        // touched by both see one update. For example, a chained update of number 7 also gets 7,
        // while a fresh update moves the counter from 7 to 8.
        final long updateNumber = currentEvaluationContext != null
            ? currentEvaluationContext.getUpdateNumber()
            : theUpdateNumbers.incrementAndGet();
        return new TopicViewEvaluationContextUpdate(source, cursors(oldValue, newValue, useCursors), oldValue, updateNumber);
    }

    @Override
    public TopicViewEvaluationContext createForReevaluateRemovals(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors,
        ReferenceTopicRemover remover) {
        return new RemovalsContext(source, cursors(oldValue, newValue, useCursors), remover);
    }

    private static TopicViewEvaluationContext.Cursors cursors(IBytes oldValue, IBytes newValue, boolean useCursors) {
        // When cursors are wanted, a null old or new value gives a null cursor inside the
        // CursorsImpl rather than no CursorsImpl.
        return useCursors ? new CursorsImpl(cursor(oldValue), cursor(newValue)) : null;
    }

    private static CborIndex.Cursor cursor(IBytes value) {
        if (value == null) {
            return null;
        }
        try {
            // The index is built over the whole value before a cursor over the same bytes is taken
            // from it.
            return CborIndex.buildIndex(value).createCursor(value);
        }
        catch (IOException e) {
            // The IOException is wrapped because the factory methods declare no checked
            // exceptions.
            throw new UncheckedIOException("Source topic value is not valid CBOR", e);
        }
    }

    /**
     * Cursors over the old and new values of a source topic.
     */
    @Immutable
    static final class CursorsImpl implements TopicViewEvaluationContext.Cursors {
        private final CborIndex.Cursor theOldCursor;
        private final CborIndex.Cursor theNewCursor;

        CursorsImpl(CborIndex.Cursor oldCursor, CborIndex.Cursor newCursor) {
            theOldCursor = oldCursor;
            theNewCursor = newCursor;
        }

        @Override
        public CborIndex.Cursor getOldCursor() {
            return theOldCursor;
        }

        @Override
        public CborIndex.Cursor getNewCursor() {
            return theNewCursor;
        }
    }

    /**
     * Context that passes the old value of a source topic through the chain to find the reference topics the new
     * value no longer produces. Additions are left to a later evaluation.
     */
    @ThreadSafe
    static final class RemovalsContext extends AbstractTopicViewEvaluationContext {
        private final ReferenceTopicRemover theRemover;

        RemovalsContext(ReferenceSource source, Cursors cursors, ReferenceTopicRemover remover) {
            super(source, cursors);
            theRemover = remover;
        }

        @Override
        public void remove(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes oldValue) {
            // Only removals are passed down the chain here; additions are left to a later
            // evaluation.
            nextNode.remove(this, viewContext, path, oldValue);
        }

        /**
         * Pass the reference topic at a path to the remover.
         *
         * @param path the path
         * @param viewContext the topic view context
         */
        void removeReferenceTopic(String path, TopicViewContext viewContext) {
            theRemover.remove(path, viewContext, getSource());
        }

        @Override
        protected TopicViewEvaluationContext newInstance(ReferenceSource source, Cursors cursors) {
            // Derived contexts keep the same remover, so removals found in any nested evaluation
            // reach the one remover.
            return new RemovalsContext(source, cursors, theRemover);
        }
    }
}
