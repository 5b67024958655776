package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Topic Base Class
 *
 *
 */
@SuppressWarnings("PMD.ExcessiveClassLength")
public abstract class TopicImpl extends IdentifiedTopicNodeImpl
    implements Topic {
    private static final Logger LOG = I18nLogger.getLogger(TopicImpl.class);
    /**
     * The state byte keeps flags in its top two bits (0x80 removed, 0x40 view ready) and the
     * TopicState in the low six bits. TOPIC_STATE_MASK selects those low bits, so a TopicState
     * byte must never use 0x80 or 0x40.
     */
    private static final int TOPIC_REMOVED = 0x80;
    private static final int TOPIC_VIEW_READY = 0x40;
    private static final int TOPIC_STATE_MASK = ~(TOPIC_REMOVED | TOPIC_VIEW_READY);

    /** Topic specification */
    private final InternalTopicSpecification<?> theSpecification;

    /** Topic state */
    @GuardedBy("writes guarded by lock()")
    private volatile byte theTopicState;

    /** Flag to indicate whether the topic is a potential session path */
    @GuardedBy("writes coordianated by Topic Manager")
    private volatile boolean isPotentialSessionPath;

    /** Metrics for a topic. */
    @GuardedBy("lock()")
    private TopicMetrics metrics = TopicMetrics.NULL_TOPIC_METRICS;

    /**
     * Constructor.
     *
     * @param path Path relative to the topic tree root.
     * @param context Topic context.
     * @param topicId Topic id unique to the topic tree.
     * @param initialState the initial topic state
     * @param specification source topic specification
     */
    protected TopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        InternalTopicSpecification<?> specification) {

        super(path, context, topicId);

        theTopicState = initialState.toByte();
        theSpecification = specification;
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

    /**
     * Determine if the topic is removed.
     *
     * @return {@code true} if the topic has been removed, {@code false}
     *         otherwise.
     */
    @Override
    public final boolean isRemoved() {
        return getStateBit(TOPIC_REMOVED);
    }

    /**
     * Mark this topic view as being initialised and ready for access.
     *
     * @return true if the view state was updated successfully.
     */
    protected final boolean markTopicViewReady() {
        return setStateBit(TOPIC_VIEW_READY);
    }

    /**
     * @return true if the topic view has been initialised and is ready for
     *         use.
     */
    public boolean isTopicViewReady() {
        return getStateBit(TOPIC_VIEW_READY);
    }

    /**
     * @param bitMask - to set
     *
     * @return true if changed
     */
    private boolean setStateBit(int bitMask) {
        // Only the flag bits may be passed here; a state bit would corrupt the TopicState.
        assert (bitMask & TOPIC_STATE_MASK) == 0 : bitMask;
        synchronized (lock()) {
            byte oldState = theTopicState;
            theTopicState = (byte) (oldState | bitMask);
            // This returns true only for the call that actually set the bit. Later calls return
            // false until the bit is cleared, for example by markUnremoved.
            return (oldState & bitMask) == 0;
        }
    }

    @Override
    public final void markUnremoved() {
        synchronized (lock()) {
            // Only the removed flag is cleared; view-ready and the TopicState are kept.
            theTopicState &= ~TOPIC_REMOVED;
        }
    }

    /**
     * @param bitMask - to check
     *
     * @return true if set
     */
    private boolean getStateBit(int bitMask) {
        assert (bitMask & TOPIC_STATE_MASK) == 0 : bitMask;
        // This is a lock-free read of the volatile byte.
        return (theTopicState & bitMask) != 0;
    }

    @Override
    public void onRemoved() {
        final TopicMetrics oldMetrics;
        // The metrics are swapped under the lock and decremented outside it. Afterwards
        // replaceTopicMetrics is a no-op, because metrics is the null object.
        synchronized (lock()) {
            oldMetrics = metrics;
            metrics = TopicMetrics.NULL_TOPIC_METRICS;
        }
        removeFromMetrics(oldMetrics);
    }

    @Override
    public boolean isReplicated() {
        return false;
    }

    @Override
    @SuppressFBWarnings("MT_CORRECTNESS")
    public final TopicState getTopicState() {
        // This read takes no lock and masks off both flag bits.
        return TopicState.fromByte(
            (byte) (theTopicState & TOPIC_STATE_MASK));
    }

    /**
     * Set a new topic state.
     * <p>
     * Should be called with a lock on the topic.
     *
     * @param state to set
     */
    protected final void setTopicState(TopicState state) {
        synchronized (lock()) {
            LOG.trace("{}: -> {}", this, state);
            // The flag bits are preserved and the new state is ORed in unmasked.
            theTopicState =
                (byte) ((theTopicState & (~TOPIC_STATE_MASK)) |
                    state.toByte());
        }
    }

    @Override
    public final boolean casState(
        TopicState expected, TopicState nextState) {
        synchronized (lock()) {
            // The compare and the set happen in one hold of lock(), so no other locked state
            // change can fall between them.
            if (expected == getTopicState()) {
                setTopicState(nextState);
                return true;
            }
            return false;
        }
    }

    @Override
    public final void assertAndSetState(
        TopicState expected,
        TopicState nextState)
        throws IllegalStateException {
        synchronized (lock()) {
            TopicState actual = getTopicState();
            // On mismatch the state is left unchanged.
            if (expected != actual) {
                throw new IllegalStateException(
                    "Expected state to be " +
                        expected +
                        " but was " +
                        actual +
                        " for " +
                        this);
            }
            setTopicState(nextState);
        }
    }

    @Override
    public void initialiseTopicMetrics(TopicMetrics newMetrics) {
        synchronized (lock()) {

            metrics = newMetrics;

            // Unlike replaceTopicMetrics, the previous metrics object is not decremented here.
            addToMetrics(newMetrics);
        }
    }

    @Override
    public void replaceTopicMetrics(TopicMetrics newMetrics) {
        synchronized (lock()) {
            final TopicMetrics replaced = metrics;
            // The null object means metrics were never initialised or the topic was removed.
            // Returning here stops a removed topic from being counted again.
            if (replaced == TopicMetrics.NULL_TOPIC_METRICS) {
                return;
            }

            metrics = newMetrics;
            // The context is told about the new metrics before the old and new counts are
            // adjusted.
            getContext().setTopicMetrics(this, newMetrics);

            replaced.applyToDifference(
                newMetrics,
                this::removeFromMetrics,
                this::addToMetrics);
        }
    }

    @Override
    public TopicMetrics getTopicMetrics() {
        final TopicMetrics metrics;
        synchronized (lock()) {
            metrics = this.metrics;
        }
        return metrics;
    }

    /**
     * Removes all metric values from a set.
     *
     * @param topicMetrics The metrics to remove.
     */
    protected void removeFromMetrics(TopicMetrics topicMetrics) {
        topicMetrics.decrementCount();
    }

    /**
     * Adds all metric values to a set.
     *
     * @param topicMetrics The metrics to add.
     */
    protected void addToMetrics(TopicMetrics topicMetrics) {
        topicMetrics.incrementCount();
    }

    @Override
    public boolean isPotentialSessionPath() {
        return isPotentialSessionPath;
    }

    @Override
    public void setIsPotentialSessionPath(boolean b) {
        isPotentialSessionPath = b;
    }

    @Override
    public boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
        return theSpecification.isPrincipalAuthorised(principal);
    }

    @Override
    public TopicRemovalMonitor getTopicRemovalMonitor() {
        // Topics of this base class never supply a real removal monitor.
        return TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(100);
        sb
            .append("topic '")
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
