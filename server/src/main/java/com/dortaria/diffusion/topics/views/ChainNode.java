package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A node in the chain of processors that a topic view evaluator passes a source topic value through. Each node
 * builds part of the path of a reference topic or transforms the value, then passes on to the next node through the
 * evaluation context. The chain ends with {@link #TERMINATOR}, which acts on the reference topic at the completed
 * path.
 */
public interface ChainNode {

    /**
     * Passed on in place of a value to say that the value is the one at the cursor of the evaluation context.
     */
    IBytes VALUE_FROM_CURSOR = IBytes.toIBytes(new byte[] { (byte) 0xf7 });

    /**
     * Passed on in place of a value to say that the value is the one at the cursor of the evaluation context, and is
     * a part of the source value rather than the whole of it.
     */
    IBytes INDEPENDENT_VALUE_FROM_CURSOR = IBytes.toIBytes(new byte[] { (byte) 0xf7 });

    /**
     * The last node of every chain. It adds, updates or removes the reference topic at the completed path.
     */
    ChainNode TERMINATOR = new ChainNode() {
        @Override
        public ChainNode next() {
            return null;
        }

        @Override
        public void add(
            TopicViewEvaluationContext evaluationContext,
            TopicViewContext viewContext,
            PathStack path,
            IBytes newValue) {

            if (evaluationContext instanceof TopicViewEvaluationContextUpdate && !viewContext.preservesTopics()) {
                // A reference topic is added holding the topics lock, which an update does not hold, so the
                // re-evaluation of the source adds it.
                ((TopicViewEvaluationContextUpdate) evaluationContext).requestReevaluation(viewContext);
                return;
            }
            final ReferenceSource source = evaluationContext.getSource();
            final IBytes value = resolve(newValue, evaluationContext, false);
            if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
                viewContext.updateOrAddPreservedReferenceTopic(
                    path.toString(),
                    source,
                    (TopicViewEvaluationContextUpdate) evaluationContext,
                    value);
            }
            else {
                viewContext.addReferenceTopic(path.toString(), source, value);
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

            // Only an update from the source topic changes the value of an existing reference topic. Other
            // contexts have found that the reference topic is still wanted, which needs no action.
            if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
                final IBytes resolvedOld = resolve(oldValue, evaluationContext, true);
                final IBytes resolvedNew = resolve(newValue, evaluationContext, false);
                // A delta applies to the whole source value, so it is dropped for a value taken from a cursor.
                viewContext.updateReferenceTopic(
                    path.toString(),
                    (TopicViewEvaluationContextUpdate) evaluationContext,
                    resolvedOld,
                    resolvedNew,
                    resolvedNew == newValue ? delta : null);
            }
        }

        @Override
        public void remove(
            TopicViewEvaluationContext evaluationContext,
            TopicViewContext viewContext,
            PathStack path,
            IBytes oldValue) {

            // A view that preserves topics keeps those that earlier values of its source made.
            if (viewContext.preservesTopics()) {
                return;
            }
            if (evaluationContext instanceof TopicViewEvaluationContextFactoryImpl.RemovalsContext) {
                ((TopicViewEvaluationContextFactoryImpl.RemovalsContext) evaluationContext)
                    .removeReferenceTopic(path.toString(), viewContext);
            }
            else if (evaluationContext instanceof TopicViewEvaluationContextUpdate) {
                // Reference topics are removed by re-evaluating the source topic against the view, which finds
                // every reference topic the view no longer produces.
                ((TopicViewEvaluationContextUpdate) evaluationContext).requestReevaluation(viewContext);
            }
        }

        @Override
        public String toString() {
            return "TERMINATOR";
        }

        private IBytes resolve(IBytes value, TopicViewEvaluationContext evaluationContext, boolean old) {
            if (value != VALUE_FROM_CURSOR && value != INDEPENDENT_VALUE_FROM_CURSOR) {
                return value;
            }
            final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
            final CborIndex.Cursor cursor =
                cursors == null ? null : old ? cursors.getOldCursor() : cursors.getNewCursor();
            return cursor == null ? null : cursor.readValueCopy();
        }
    };

    /**
     * @return the next node, or {@code null} for {@link #TERMINATOR}
     */
    ChainNode next();

    /**
     * Process the addition of a source value.
     *
     * @param evaluationContext the evaluation context
     * @param viewContext the topic view context
     * @param path the path built by the previous nodes
     * @param newValue the value
     */
    void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue);

    /**
     * Process an update of a source value.
     *
     * @param evaluationContext the evaluation context
     * @param viewContext the topic view context
     * @param path the path built by the previous nodes
     * @param oldValue the old value
     * @param newValue the new value
     * @param delta the delta from the old to the new value, or {@code null}
     */
    void update(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta);

    /**
     * Process the removal of a source value.
     *
     * @param evaluationContext the evaluation context
     * @param viewContext the topic view context
     * @param path the path built by the previous nodes
     * @param oldValue the old value
     */
    void remove(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue);
}
