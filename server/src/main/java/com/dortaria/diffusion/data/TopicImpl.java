package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Abstract base implementation of {@link Topic}.
 *
 */
public abstract class TopicImpl extends IdentifiedTopicNodeImpl implements Topic {

    private static final Logger LOG = I18nLogger.getLogger(TopicImpl.class);

    /**
     * Bit flags for topic state, combined with state. This means that setting the state will not erase the removed
     * state.
     */
    private static final int TOPIC_REMOVED = 0x80;
    private static final int TOPIC_VIEW_READY = 0x40;
    /**
     * The state part is every bit except the two flags, so a state byte must leave 0x80 and 0x40
     * clear or it would read as removed or view ready.
     */
    private static final int TOPIC_STATE_MASK = ~(TOPIC_REMOVED | TOPIC_VIEW_READY);

    /**
     * The topic specification.
     */
    private final InternalTopicSpecification<?> theSpecification;

    /**
     * The current state of the topic, combined with the removed and view ready bits.
     * <p>
     *     This field is volatile so that {@link #isRemoved()} can read it without taking {@link #lock()}.
     * </p>
     *
     */
    @GuardedBy("lock()")
    private volatile byte theTopicState;

    /**
     * Indicates if a string path to this topic satisfies a topic selector.
     */
    @GuardedBy("com.dortaria.diffusion.api.internal.topic.TopicManagerImpl.theTopicsLock")
    private volatile boolean isPotentialSessionPath;

    /**
     * The maintained topic metrics.
     */
    @GuardedBy("lock()")
    private TopicMetrics metrics = TopicMetrics.NULL_TOPIC_METRICS;

    /**
     * Create a topic.
     * @param path the path.
     * @param context the context for the topic
     * @param topicId the topic ID
     * @param initialState state when the topic was created
     * @param specification the specification.
     */
    protected TopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        InternalTopicSpecification<?> specification) {

        super(path, context, topicId);
        this.theTopicState = initialState.toByte();
        this.theSpecification = specification;
    }

    @Override
    public final TopicType getTopicType() {
        return theSpecification.getType();
    }

    @Override
    public InternalTopicSpecification<?> getTopicSpecification() {
        return theSpecification;
    }

    @Override
    public final boolean isPersistent() {
        return theSpecification.isPersistent();
    }

    @Override
    public final boolean markRemoved() {
        return setStateBit(TOPIC_REMOVED);
    }

    @Override
    public final void unmarkRemoved() {
        synchronized (lock()) {
            // Only the removed flag is cleared; the state and the view-ready flag are kept.
            theTopicState &= ~TOPIC_REMOVED;
        }
    }

    @Override
    public final boolean isRemoved() {
        return getStateBit(TOPIC_REMOVED);
    }

    /**
     * Mark this topic as having completed the application of its view topic set.
     * @return true if this topic modified the state, false if the topic state was already set.
     */
    protected final boolean markTopicViewReady() {
        return setStateBit(TOPIC_VIEW_READY);
    }

    public boolean isTopicViewReady() {
        return getStateBit(TOPIC_VIEW_READY);
    }

    /**
     * Sets the specified state bit on the {@link #theTopicState} field.
     * @param bitMask the bit mask to set
     * @return true if the state of the bit was modified
     */
    private boolean setStateBit(int bitMask) {
        assert (bitMask & TOPIC_STATE_MASK) == 0: bitMask;

        boolean changed;
        synchronized (lock()) {
            final byte oldState = theTopicState;
            theTopicState = (byte) (oldState | bitMask);
            // This is true only for the caller that first sets the bit. Later callers get false,
            // so at most one caller sees markRemoved or markTopicViewReady succeed.
            changed = (oldState & bitMask) == 0;
        }
        return changed;
    }

    /**
     * Gets the state of the specified bit from the {@link #theTopicState} field.
     * @param bitMask the bit mask to get
     * @return true if the bit was set
     */
    private boolean getStateBit(int bitMask) {
        assert (bitMask & TOPIC_STATE_MASK) == 0: bitMask;

        // This is a single volatile read without the lock, so the answer may already be stale when
        // the caller acts on it.
        return (theTopicState & bitMask) != 0;
    }

    @Override
    public void onRemoved() {
        // Detach the metrics and remove this topic from them
        final TopicMetrics oldMetrics;
        // Metrics are swapped under the lock so later recordings and a second onRemoved see the
        // null metrics. The count is removed from the old object after the lock is released.
        synchronized (lock()) {
            oldMetrics = metrics;
            metrics = TopicMetrics.NULL_TOPIC_METRICS;
        }
        
        removeFromMetrics(oldMetrics);
    }

    @Override
    public boolean isReplicated() {
        // Topics of this base class are never replicated.
        return false;
    }

    @Override
    public final TopicState getTopicState() {
        // The byte is sign-extended before masking and cast back after. For example, a removed
        // topic in state 0x05 holds 0x85, which widens to 0xFFFFFF85, masks to 0xFFFFFF05 and
        // casts back to 0x05.
        return TopicState.fromByte((byte) (theTopicState & TOPIC_STATE_MASK));
    }

    /**
     * Set the topic state.
     * @param state the state.
     */
    protected final void setTopicState(TopicState state) {
        synchronized (lock()) {
            LOG.trace("{}: -> {}", this, state);
            // Because & binds tighter than |, the flags are kept first and the new state is then
            // or'd in. For example, 0x80 with state 0x03 becomes 0x83, so the topic stays removed.
            theTopicState = (byte) (theTopicState & ~TOPIC_STATE_MASK | state.toByte());
        }
    }

    @Override
    public final boolean casState(TopicState expected, TopicState nextState) {
        synchronized (lock()) {
            // setTopicState takes lock() again. This works because synchronized monitors are
            // reentrant, and the compare and set stay atomic together.
            if (expected == getTopicState()) {
                setTopicState(nextState);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void assertAndSetState(TopicState expected, TopicState nextState)
            throws IllegalStateException {
        synchronized (lock()) {
            TopicState actual = getTopicState();
            if (expected != actual) {
                throw new IllegalStateException("Expected state to be " + expected + " but was " + actual +
                        " for " + this);
            }
            setTopicState(nextState);
        }
    }

    
    @Override
    public void initialiseTopicMetrics(TopicMetrics newMetrics) {
        synchronized (lock()) {
            // Each call adds this topic's count to the metrics given.
            metrics = newMetrics;
            addToMetrics(metrics);
        }
    }
    

    /**
     * Records an update of the topic value, using the value as the delta.
     *
     * @param value
     *            The binary value of the update.
     */
    protected final void recordValueUpdate(IBytes value) {
        recordValueUpdate(value, value);
    }

    /**
     * Records an update of the topic value that did not change it, with an empty delta.
     *
     * @param deltaOrValueOrZero
     *            the delta, value or zero-length bytes
     */
    protected final void recordValueUpdateSameValue(IBytes deltaOrValueOrZero) {
        // The delta is empty, so a 40-byte value records 40 and 0.
        recordValueUpdate(deltaOrValueOrZero, IBytes.EMPTY_BYTES);
    }

    /**
     * Records a value update in the topic metrics.
     *
     * @param value
     *            The binary value of the update.
     * @param delta
     *            The binary diff for the delta update.
     */
    protected void recordValueUpdate(IBytes value, IBytes delta) {
        // The metrics are read under the lock but recorded without it, so an update racing with
        // onRemoved may land on the detached metrics.
        getTopicMetrics().addValueUpdate(value.length(), delta.length());
    }

    /**
     * Records a delta update in the topic metrics. If only values are published, the value length is recorded as the
     * delta length.
     *
     * @param value
     *            The binary value of the update.
     * @param delta
     *            The binary diff for the delta update.
     */
    protected final void recordDeltaUpdate(IBytes value, IBytes delta) {

        // With values only, the delta size equals the value size. For example, a 200-byte value
        // records 200 and 200.
        int diffSize = publishValuesOnly() ? value.length() : delta.length();

        getTopicMetrics().addDeltaUpdate(value.length(), diffSize);
    }

    @Override
    public final void replaceTopicMetrics(TopicMetrics newMetrics) {
        synchronized (lock()) {
            final TopicMetrics replaced = metrics;
            // Replacement is ignored while the metrics are the null metrics, whether never
            // initialised or detached by onRemoved, so a removed topic is not counted again.
            if (replaced == TopicMetrics.NULL_TOPIC_METRICS) {
                return;
            }
            
            metrics = newMetrics;
            getContext().setTopicMetrics(this, newMetrics);
            replaced.applyToDifference(newMetrics, this::removeFromMetrics, this::addToMetrics);
        }

    }
    
    @Override
    public final TopicMetrics getTopicMetrics() {
        synchronized (lock()) {
            return metrics;
        }
    }

    /**
     * Update metrics tracking.
     *
     * @param topicMetrics the metrics object in which to apply the removal
     */
    protected void removeFromMetrics(TopicMetrics topicMetrics) {
        topicMetrics.decrementCount();
    }
    
    /**
     * Update metrics tracking.
     *
     * @param topicMetrics the metrics object in which to apply the addition
     */
    protected void addToMetrics(TopicMetrics topicMetrics) {
        topicMetrics.incrementCount();
    }

    
    /**
     * Whether updates to this topic are published as values only, either because the specification requires it or
     * because the data type has no binary delta type.
     */
    protected final boolean publishValuesOnly() {
        return getTopicSpecification().publishesValuesOnly()
                || getTopicSpecification().getDataType().serializedBinaryDeltaType() == null;
    }

    @Override
    public final boolean isPotentialSessionPath() {
        return isPotentialSessionPath;
    }

    @Override
    public final void setIsPotentialSessionPath(boolean isPotentialSessionPath) {
        // The field is volatile so it can be read without the topic manager's lock named on it.
        this.isPotentialSessionPath = isPotentialSessionPath;
    }

    @Override
    public boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
        return theSpecification.isPrincipalAuthorised(principal);
    }

    @Override
    public TopicRemovalMonitor getTopicRemovalMonitor() {
        // A no-op monitor is returned unless a subclass overrides this.
        return TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("topic '")
            .append(getPath())
            .append("' ")
            .append(getTopicType())
            .append(' ')
            .append(getTopicState())
            .append(" removed=")
            .append(isRemoved());
        return sb.toString();
    }
}
