package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A node in the chain of processors that a topic view evaluator passes a source topic value through. Each node
 * builds part of the path of a reference topic or transforms the value, then passes on to the next node through the
 * evaluation context. The chain ends with {@link #TERMINATOR}, which acts on the reference topic at the completed
 * path.
 */
public interface ChainNode {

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

            final ReferenceSource source = evaluationContext.getSource();
            if (evaluationContext instanceof TopicViewEvaluationContextUpdate && viewContext.preservesTopics()) {
                viewContext.updateOrAddPreservedReferenceTopic(
                    path.toString(),
                    source,
                    (TopicViewEvaluationContextUpdate) evaluationContext,
                    newValue);
            }
            else {
                viewContext.addReferenceTopic(path.toString(), source, newValue);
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
                viewContext.updateReferenceTopic(
                    path.toString(),
                    (TopicViewEvaluationContextUpdate) evaluationContext,
                    oldValue,
                    newValue,
                    delta);
            }
        }

        @Override
        public void remove(
            TopicViewEvaluationContext evaluationContext,
            TopicViewContext viewContext,
            PathStack path,
            IBytes oldValue) {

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
