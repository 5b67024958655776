/*
 * Keeps the topic view contexts attached to a topic as an array guarded by lock(), and routes
 * every add, replace, removal and evaluation through ReferenceSourceUtils while that lock is held.
 * Mutating methods swap the field for the array the helpers return, so readers holding the lock
 * always see a whole array and never a partly changed one. The shared empty sentinel NO_CONTEXTS
 * means no views are attached, and hasTopicViews tests for it by identity. Subclasses learn
 * through onNoTopicViewNeedsValue when the topic is removed or a view removal leaves it with no
 * contexts.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;

import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a topic that can back a reference topic.
 * <P>
 * Encapsulates update logic related to updating topic view contexts.
 *
 */
@ThreadSafe
abstract class ReferenceSourceImpl
    extends TopicImpl
        implements ReferenceSource {

    // Our topic view information:
    @GuardedBy("lock()")
    private TopicViewContext[] theContexts = ReferenceSourceUtils.NO_CONTEXTS;

    /**
     * Constructor.
     */
    ReferenceSourceImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        InternalTopicSpecification<?> topicSpecification) {
        super(path, context, topicId, initialState, topicSpecification);
    }

    @Override
    public void addTopicViews(List<TopicViewContext> contexts) {
        synchronized (lock()) {
            // The new contexts are evaluated against the current retained value before the grown
            // array is returned, so attaching and the first evaluation happen under one lock hold;
            // an empty list leaves the field unchanged.
            theContexts =
                ReferenceSourceUtils.addContexts(this, theContexts, contexts);
        }
    }

    @Override
    public void replaceTopicView(
            TopicViewContext context,
            TopicViewPrecedence topicViewPrecedence) {
        synchronized (lock()) {
            // A context with the same view name is swapped in place; otherwise the context is
            // inserted at the position the precedence gives it.
            theContexts = ReferenceSourceUtils.replaceContext(
                theContexts,
                context,
                topicViewPrecedence);
        }
    }

    @Override
    public final void evaluateTopicViewsOnUpdate(
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes delta,
        IBytes newValue) {
        synchronized (lock()) {
            // Skipping topics with no views avoids building an update evaluation context on every
            // update of an unwatched topic.
            if (hasTopicViews()) {
                ReferenceSourceUtils.evaluateContextsOnUpdate(
                    this,
                    theContexts,
                    currentEvaluationContext,
                    oldValue,
                    newValue,
                    delta);
            }
        }
    }

    @Override
    public final Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
        String viewName,
        IBytes oldValue,
        ReferenceTopicRemover remover) {
        synchronized (lock()) {
            // When the topic is removed or no view has this name, this returns a no-op
            // EvaluateAdds rather than null.
            return ReferenceSourceUtils.reevaluateContextForUpdate(
                this,
                theContexts,
                viewName,
                oldValue,
                remover);
        }
    }

    @Override
    public final void reevaluateTopicViewForAdds(
        String viewName) {
        synchronized (lock()) {
            ReferenceSourceUtils.reevaluateContextForAdds(
                this,
                theContexts,
                viewName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemoved() {
        // The superclass removal handling runs first; the views are then notified, and the
        // contexts are dropped so later lookups and evaluations find nothing.
        super.onRemoved();

        synchronized (lock()) {
            ReferenceSourceUtils.notifyViewsOfTopicRemoval(
                this,
                theContexts);

            // Resetting to the sentinel, not to a new empty array, is what makes hasTopicViews
            // return false afterwards.
            theContexts = ReferenceSourceUtils.NO_CONTEXTS;

            // Called even if the topic had no views attached.
            onNoTopicViewNeedsValue();
        }
    }

    @Override
    public final boolean onTopicViewRemoved(String viewName) {
        synchronized (lock()) {
            // Comparing with the length after removal tells the caller whether a context with this
            // view name existed.
            final int oldLength = theContexts.length;

            theContexts = ReferenceSourceUtils.removeContext(
                viewName,
                theContexts);

            // This also fires when the array was already empty and the name matched nothing, so
            // the hook can run more than once.
            if (theContexts.length == 0) {
                onNoTopicViewNeedsValue();
            }

            return theContexts.length < oldLength;
        }
    }

    @Override
    public final TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory() {
        // Reads the factory from the topic context without taking the lock.
        return getContext().getTopicViewEvaluationContextFactory();
    }

    /**
     * Does this topic currently need to maintain CBOR values?
     *
     * @return {@code true} if it does, {@code false} otherwise.
     */
    protected final boolean topicViewNeedsValue() {
        // The value is needed exactly while at least one view context is attached.
        return hasTopicViews();
    }

    /**
     * Hook for sub-classes to perform additional handling when a topic is no
     * longer used to back any topic views.
     */
    protected void onNoTopicViewNeedsValue() {
        // default implementation does nothing
    }

    @Override
    public boolean isJSON() {
        // ReferenceSourceUtils turns on CBOR cursors only when this returns true.
        return getTopicSpecification().getType() == TopicType.JSON;
    }

    @Override
    public final void dumpTopicValue(IBytes value) {
        getContext().getFileDiagnosticLogger().dumpTopicValue(
            getPath(),
            value);
    }

    @Override
    public final boolean hasTopicViews() {
        synchronized (lock()) {
            // An identity test is enough because the helpers return NO_CONTEXTS whenever a removal
            // would leave nothing, and no other path builds an empty array.
            return theContexts != ReferenceSourceUtils.NO_CONTEXTS;
        }
    }
}
