package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

/**
 * The state for a source topic on the multiplexer server.
 *
 *
 * This class is not thread-safe. It should only be accessed from the
 * multiplexers primary thread.
 */
@NotThreadSafe
@MultiplexerOnly
public class MultiplexerSourceTopic extends MultiplexerTopic {
    /**
     * Starts as NO_MESSAGES rather than null, so getLoadMessages has a value before
     * setLoadMessages is first called.
     */
    private TopicLoadMessages loadMessages = TopicLoadMessages.NO_MESSAGES;
    private boolean origin;

    MultiplexerSourceTopic(Topic topic, MultiplexerTopicMetrics metrics, int clientCount) {
        super(topic, metrics, clientCount);
    }

    /**
    * Returns true if this topic is marked as an origin.
    */
    public boolean isOrigin() {
        return origin;
    }

    public void setOrigin(boolean origin) {
        this.origin = origin;
    }

    /**
     * Sets the source of the load messages for this topic.
     */
    public final void setLoadMessages(TopicLoadMessages messageSource) {
        loadMessages = messageSource;
    }

    @Override
    public TopicLoadMessages getLoadMessages() {
        return loadMessages;
    }

    @Override
    final void diagnosticReport(
        MessageSizeAccumulator accumulator,
        com.dortaria.diffusion.reports.Record<TopicFields> record,
        RecordReport<SubscriptionFields> subscriber) throws IOException {
        super.diagnosticReport(accumulator, record, subscriber);
        // SIZE is set after the superclass has filled ID, TYPE and PATH and written one
        // subscription record per subscriber. The topic record itself is not advanced here; the
        // caller does that.
        record.set(TopicFields.SIZE, accumulator.totalMessageSize(loadMessages));
    }

}
