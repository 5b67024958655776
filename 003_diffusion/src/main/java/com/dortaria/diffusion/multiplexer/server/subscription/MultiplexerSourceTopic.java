/*
 * Extends the base multiplexer topic with the state that only a source topic keeps: a replaceable
 * TopicLoadMessages stream and an origin flag. It overrides the base isOrigin, which always
 * returns false, and setOrigin, which always throws. Its diagnostic report adds the total size of
 * the current load messages to the record the base class fills in.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.multiplexer.diagnostics.SubscriptionFields;
import com.dortaria.diffusion.multiplexer.diagnostics.TopicFields;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerTopicMetrics;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.reports.RecordReport;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.topics.Topic;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Information about a topic in the source component of the Message Multiplexer.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public class MultiplexerSourceTopic extends MultiplexerTopic {

    /**
     * Package-private, so only code in this package can create one; all three arguments go
     * unchanged to MultiplexerTopic.
     */
    MultiplexerSourceTopic(
            Topic topic,
            MultiplexerTopicMetrics metrics,
            int clientCount) {
        super(topic, metrics, clientCount);
    }

    /**
     * The stream of topic messages.
     */
    private TopicLoadMessages loadMessages = TopicLoadMessages.NO_MESSAGES;

    /**
     * Starts false, so isOrigin gives the same answer as the base class until setOrigin(true) is
     * called.
     */
    private boolean origin;

    @Override
    public boolean isOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(boolean origin) {
        this.origin = origin;
    }

    /**
     * @param loadMessages the current message source for this topic
     */
    public final void setLoadMessages(TopicLoadMessages loadMessages) {
        // Replaces the source returned by getLoadMessages and measured by diagnosticReport. Until
        // the first call the source is TopicLoadMessages.NO_MESSAGES, never null.
        this.loadMessages = loadMessages;
    }

    /**
     * @return the current message source for this topic
     */
    @Override
    public TopicLoadMessages getLoadMessages() {
        return loadMessages;
    }

    @Override
    final void diagnosticReport(
            MessageSizeAccumulator sizeAccumulator,
            Record<TopicFields> topicRecord,
            RecordReport<SubscriptionFields> subscriptionReport) throws IOException {
        // The base call writes ID, TYPE and PATH and one subscription record per subscriber. SIZE
        // is then added to that same topic record.
        super.diagnosticReport(sizeAccumulator, topicRecord, subscriptionReport);

        topicRecord.set(TopicFields.SIZE, sizeAccumulator.totalMessageSize(loadMessages));
    }

}
