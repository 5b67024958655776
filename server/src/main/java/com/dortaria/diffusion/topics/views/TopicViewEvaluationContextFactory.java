package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Creates the contexts in which source topic values are evaluated against topic views.
 */
public interface TopicViewEvaluationContextFactory {

    /**
     * Create a context for adding a source topic value.
     *
     * @param source the source topic
     * @param value the value, or {@code null}
     * @param useCursors whether to provide a cursor over the value
     * @return the context
     */
    TopicViewEvaluationContextAdd createForAdd(ReferenceSource source, IBytes value, boolean useCursors);

    /**
     * Create a context for adding with existing cursors.
     *
     * @param source the source topic
     * @param cursors the cursors, or {@code null}
     * @return the context
     */
    TopicViewEvaluationContextAdd createForAddWithCursors(ReferenceSource source, TopicViewEvaluationContext.Cursors cursors);

    /**
     * Create a context for an update of a source topic.
     *
     * @param source the source topic
     * @param currentEvaluationContext the context of the update that caused this one, or {@code null}
     * @param oldValue the old value
     * @param newValue the new value
     * @param useCursors whether to provide cursors over the values
     * @return the context
     */
    TopicViewEvaluationContextUpdate createForUpdate(
        ReferenceSource source,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors);

    /**
     * Create a context that finds the reference topics a view produced from an old value but does not produce from a
     * new value, and passes them to a remover.
     *
     * @param source the source topic
     * @param oldValue the old value
     * @param newValue the new value
     * @param useCursors whether to provide cursors over the values
     * @param remover the remover
     * @return the context
     */
    TopicViewEvaluationContext createForReevaluateRemovals(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors,
        ReferenceTopicRemover remover);
}
