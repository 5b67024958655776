/*
 * Holds a fixed set of topic-related services supplied once at construction and returns them
 * unchanged through its getters. The one operation with behaviour, setTopicMetrics, stores nothing
 * locally. Instead it hands the multiplexer manager a callback that sets the metrics on whatever
 * ServerMultiplexerState the callback is given. Every field is final and assigned only in the
 * constructor, so the references cannot change after construction, although the objects they refer
 * to may.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.utils.latency.LatencyRecorder;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of TopicContext.
 */
@Immutable
public final class TopicContextImpl implements TopicContext {
    /**
     * No constructor argument is checked for null, so a null passed in is simply returned later by
     * the matching getter.
     */
    private final MultiplexerManager multiplexerManager;
    private final TopicTree topicTree;
    private final FileDiagnosticLogger fileDiagnosticLogger;
    private final RecoveryLogger recoveryLogger;
    private final TimeoutSupervisor timeoutSupervisor;
    private final TopicViewEvaluationContextFactory topicViewEvaluationContextFactory;
    private final LatencyRecorder latencyRecorder;

    /**
     * Constructor.
     *
     * @param multiplexerManager the multiplexer manager
     * @param topicTree the topic tree
     * @param fileDiagnosticLogger the file diagnostic logger
     * @param recoveryLogger the recovery logger
     * @param timeoutSupervisor the timeout supervisor
     * @param topicViewEvaluationContextFactory the topic view evaluation context factory
     * @param latencyRecorder the latency recorder
     */
    public TopicContextImpl(
        MultiplexerManager multiplexerManager,
        TopicTree topicTree,
        FileDiagnosticLogger fileDiagnosticLogger,
        RecoveryLogger recoveryLogger,
        TimeoutSupervisor timeoutSupervisor,
        TopicViewEvaluationContextFactory topicViewEvaluationContextFactory,
        LatencyRecorder latencyRecorder) {
        this.multiplexerManager = multiplexerManager;
        this.topicTree = topicTree;
        this.fileDiagnosticLogger = fileDiagnosticLogger;
        this.recoveryLogger = recoveryLogger;
        this.timeoutSupervisor = timeoutSupervisor;
        this.topicViewEvaluationContextFactory = topicViewEvaluationContextFactory;
        this.latencyRecorder = latencyRecorder;
    }

    @Override
    public MultiplexerManager getMultiplexerManager() {
        return multiplexerManager;
    }

    @Override
    public TopicTree getTopicTree() {
        return topicTree;
    }

    @Override
    public TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory() {
        return topicViewEvaluationContextFactory;
    }

    @Override
    public FileDiagnosticLogger getFileDiagnosticLogger() {
        return fileDiagnosticLogger;
    }

    @Override
    public RecoveryLogger getRecoveryLogger() {
        return recoveryLogger;
    }

    @Override
    public void setTopicMetrics(Topic topic, TopicMetrics newMetrics) {
        // The callback captures topic and newMetrics and takes a ServerMultiplexerState. When it
        // runs, and against which states, is decided by the manager's broadcast, not by this
        // method.
        getMultiplexerManager().broadcast((ServerMultiplexerState state) -> {
            state.setTopicMetrics(topic, newMetrics);
        });
    }

    @Override
    public TimeoutSupervisor getTimeoutSupervisor() {
        return timeoutSupervisor;
    }

    @Override
    public LatencyRecorder getLatencyRecorder() {
        return latencyRecorder;
    }
}
