package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link TopicViewEvaluationContext} used to evaluate an update of a source topic against its topic views.
 * <p>
 * Each update has an update number. The updates that an update causes in turn, through views of reference topics,
 * share its number, so that each reference topic takes at most one value for it.
 */
@ThreadSafe
public final class TopicViewEvaluationContextUpdate extends AbstractTopicViewEvaluationContext {

    private final IBytes theOldValue;
    private final long theUpdateNumber;

    /**
     * Whether re-evaluation has been requested for the view being evaluated. Cleared by {@link #reset()} before the
     * next view.
     */
    @GuardedBy("this")
    private boolean reevaluationRequested;

    /**
     * Constructor.
     *
     * @param source the source topic
     * @param cursors the cursors over the old and new values, or {@code null}
     * @param oldValue the old value of the source topic
     * @param updateNumber the update number
     */
    TopicViewEvaluationContextUpdate(ReferenceSource source, Cursors cursors, IBytes oldValue, long updateNumber) {
        super(source, cursors);
        theOldValue = oldValue;
        theUpdateNumber = updateNumber;
    }

    /**
     * @return the update number
     */
    public long getUpdateNumber() {
        return theUpdateNumber;
    }

    /**
     * Defer the evaluation of this update against a view to a re-evaluation of the source topic, which compares the
     * old value with the current value. Re-evaluation is requested once per view.
     *
     * @param viewContext the topic view context
     * @return {@code true}: the caller should leave the work to the re-evaluation
     */
    public boolean requestReevaluation(TopicViewContext viewContext) {
        final boolean request;
        synchronized (this) {
            request = !reevaluationRequested;
            reevaluationRequested = true;
        }
        if (request) {
            viewContext.requestReevaluateUpdate(getSource(), theOldValue);
        }
        return true;
    }

    /**
     * Prepare to evaluate the update against another view.
     */
    public synchronized void reset() {
        reevaluationRequested = false;
    }

    @Override
    public void update(
        ChainNode nextNode,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        nextNode.update(this, viewContext, path, oldValue, newValue, delta);
    }

    @Override
    public void add(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes newValue) {
        nextNode.add(this, viewContext, path, newValue);
    }

    @Override
    public void remove(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes oldValue) {
        nextNode.remove(this, viewContext, path, oldValue);
    }

    @Override
    protected TopicViewEvaluationContext newInstance(ReferenceSource source, Cursors cursors) {
        return new TopicViewEvaluationContextUpdate(source, cursors, theOldValue, theUpdateNumber);
    }
}
