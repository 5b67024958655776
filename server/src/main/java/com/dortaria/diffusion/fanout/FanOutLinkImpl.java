/*
 * Mirrors the topics that one selector matches on a primary server onto the local server, through
 * its FanOutClient. start registers a topic stream and then subscribes. The stream calls addTopic,
 * onValue, onDelta and removeTopic, which create, update and remove local topics. The state moves
 * CLOSED to STARTING to STARTED under the instance lock, and a successful subscription marks this
 * fan-out as ready. close detaches from the session, removes the local topics matching the
 * selector and returns to CLOSED. A set of failed paths keeps repeated errors for the same topic
 * out of the log.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicAddExistsIncompatibleException;
import com.dortaria.diffusion.api.internal.topic.TopicAddExistsMismatchException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.UpdateResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link FanOutLink}.
 *
 */
@ThreadSafe
final class FanOutLinkImpl implements FanOutLink {

    private static final Logger LOG = I18nLogger.getLogger(FanOutLinkImpl.class);

    private final String theName;

    private final FanOutClient theFanOutClient;

    private final InternalTopicSelector theTopicSelector;

    private final TopicTree theTopicTree;

    /**
     * Created once in the constructor and reused across restarts, so the same stream is added and
     * removed each time.
     */
    private final InternalTopics.TopicStream theTopicStream;

    // Records the paths of topics that have failed so that only the first failure is logged
    private final Set<String> theFailedTopics = Collections.synchronizedSet(new HashSet<>());

    /**
     * Read and written only while holding the instance lock.
     */
    @GuardedBy("this")
    private State theState = State.CLOSED;

    /**
     * Set by start and cleared by close; it is the session feature used to detach.
     */
    private volatile InternalTopics theTopicsFeature = null;

    private final ReadinessConditions readinessConditions;

    FanOutLinkImpl(
        String name,
        FanOutClient fanOutClient,
        InternalTopicSelector topicSelector,
        TopicTree topics,
        ReadinessConditions readinessConditions) {
        // Uses FanOutLinkTopicStream as the stream.
        this(name, fanOutClient, topicSelector, topics, readinessConditions, FanOutLinkTopicStream::new);
    }

    FanOutLinkImpl(
        String name,
        FanOutClient fanOutClient,
        InternalTopicSelector topicSelector,
        TopicTree topics,
        ReadinessConditions readinessConditions,
        Function<FanOutLinkImpl, InternalTopics.TopicStream> topicStreamFactory) {
        theName = name;
        theFanOutClient = fanOutClient;
        theTopicSelector = topicSelector;
        theTopicTree = topics;
        this.readinessConditions = readinessConditions;
        // Called last, so the factory gets this link with every other field already assigned.
        theTopicStream = topicStreamFactory.apply(this);
    }

    @Override
    public InternalTopicSelector getSelector() {
        return theTopicSelector;
    }

    @Override
    public synchronized void start(InternalTopics topics) throws SessionClosedException {
        // Acts only from CLOSED; a second start while running is ignored.
        if (theState == State.CLOSED) {
            setState(State.STARTING);

            theTopicsFeature = topics;

            try {
                // The stream is registered before subscribing, so values that arrive once the
                // subscription takes effect are delivered. If registration fails, the link returns
                // to CLOSED and the exception reaches FanOutClientImpl.startLinks, which tears the
                // client down.
                topics.addTopicStream(theTopicSelector, theTopicStream);
            } catch (SessionClosedException ex) {
                LOG.warn("FANOUT_LINK_FAILED_TO_START", this, ex);
                setState(State.CLOSED);
                throw ex;
            }

            topics.subscribe(theTopicSelector)
                .whenComplete((voidResult, e) -> checkSubscriptionResult(e))
            ;
        }
    }

    private synchronized void checkSubscriptionResult(Throwable e) {
        // Ignores the outcome if the link has left STARTING meanwhile, for example because it was
        // closed.
        if (theState != State.STARTING) {
            return;
        }
        if (e != null) {
            LOG.warn("FANOUT_LINK_FAILED_TO_START", this, e);
            close();
        } else {
            setState(State.STARTED);
            // Readiness is keyed by the client name together with this link's name.
            readinessConditions.fanoutReady(theFanOutClient.getName(), theName).complete();
        }
    }

    @Override
    public void addTopic(String topicPath, TopicSpecification specification) {
        // The client ignores additions unless it is STARTED. On failure the path is recorded, so
        // later update errors for it are not logged again.
        try {
            theFanOutClient.addTopic(topicPath, specification);
        } catch (TopicAddExistsMismatchException | TopicAddExistsIncompatibleException ex) {
            LOG.warn("FANOUT_TOPIC_ADD_FAILED_MISMATCH", this, topicPath, ex);
            theFailedTopics.add(topicPath);
        } catch (TopicAddException ex) {
            LOG.error("FANOUT_TOPIC_ADD_FAILED", this, topicPath, ex);
            theFailedTopics.add(topicPath);
        }
    }

    @Override
    public void onValue(String topicPath, IBytes content) {
        final Topic topic = theTopicTree.findTopic(topicPath);
        // A path with no local topic fails the instanceof test and is reported as a warning, like
        // a topic of another kind.
        if (topic instanceof UniversalTopic) {
            final UniversalTopic universalTopic = (UniversalTopic) topic;

            final UpdateResult response = universalTopic.internalUpdate(OperationType.FANOUT, content);
            // Update failures are passed on asynchronously, and only the first per path is logged.
            response.ifError((e, d) -> handleUpdateError(topicPath, e));
        }
        else {
            LOG.warn("FANOUT_TOPIC_UPDATE_FAILED", topicPath, this, " not a universal topic");
        }
    }

    @Override
    public void onDelta(String topicPath, IBytes content) {
        final Topic topic = theTopicTree.findTopic(topicPath);
        if (topic instanceof UniversalTopic) {
            final UniversalTopic universalTopic = (UniversalTopic) topic;

            final UpdateResult response = universalTopic.internalApplyDelta(OperationType.FANOUT, content);
            response.ifError((e, d) -> handleUpdateError(topicPath, e));
        }
        else {
            LOG.warn("FANOUT_TOPIC_UPDATE_FAILED", topicPath, this, " not a universal topic");
        }
    }

    private void handleUpdateError(String topicPath, ErrorReason error) {
        // The recorded path stays until removeTopic or close clears it.
        if (!theFailedTopics.contains(topicPath)) {
            LOG.error("FANOUT_TOPIC_UPDATE_FAILED", topicPath, this, error);
            theFailedTopics.add(topicPath);
        }
    }

    @Override
    public void removeTopic(String topicPath) {
        // Forgetting the failure lets a topic later re-added at this path log its errors again.
        theFailedTopics.remove(topicPath);
        theFanOutClient.removeTopic(topicPath);
    }

    @Override
    public synchronized void close() {
        // Set state and detach if attached
        if (theState == State.STARTING || theState == State.STARTED) {
            final Topics topics = theTopicsFeature;

            try {
                final Session session = topics.getSession();
                // Skips detaching when the session is already closed, since the primary no longer
                // has state for it.
                if (!session.getState().isClosed()) {
                    topics.removeStream(theTopicStream);
                    topics.unsubscribe(theTopicSelector)
                        .whenComplete((voidResult, e) -> checkUnsubscriptionResult(e));
                }
            }
            catch (SessionClosedException ex) {
                LOG.debug("Fanout link '{}' session closed during detachment", this);
            }

            // Remove the local topics selected by this link
            theFanOutClient.removeTopics(theTopicSelector);

            theTopicsFeature = null;
            theFailedTopics.clear();
            setState(State.CLOSED);
        }
    }

    private void checkUnsubscriptionResult(Throwable e) {
        // Unsubscription failures are logged only at debug level and do not change the state.
        if (e != null) {
            LOG.debug("Fan-out link '{}' unsubscription failed", this, e);
        }
    }

    /**
     * Called only by this class so caller owns lock.
     *
     * @param newState
     *            The new state
     */
    @GuardedBy("caller")
    private void setState(State newState) {
        theState = newState;
        LOG.info("FANOUT_LINK_STATE_CHANGED", this, newState);
    }

    synchronized State getState() {
        return theState;
    }

    @Override
    public String toString() {
        // Renders as "[client] name", where the client part includes its session id once one
        // exists.
        return new StringBuilder()
            .append('[')
            .append(theFanOutClient)
            .append("] ")
            .append(theName).toString();
    }
}
