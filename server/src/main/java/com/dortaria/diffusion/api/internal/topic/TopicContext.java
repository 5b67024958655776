/*
 * Bundles the services that topic code depends on, such as the topic tree, diagnostic and recovery
 * logging, view evaluation, multiplexing, timeout supervision and latency recording, so they can
 * be passed along as a single dependency.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.utils.latency.LatencyRecorder;

/**
 * Repository for useful topic related dependencies that may be passed along.
 */
public interface TopicContext {
    TopicTree getTopicTree();

    FileDiagnosticLogger getFileDiagnosticLogger();

    RecoveryLogger getRecoveryLogger();

    TopicViewEvaluationContextFactory getTopicViewEvaluationContextFactory();

    MultiplexerManager getMultiplexerManager();

    TimeoutSupervisor getTimeoutSupervisor();

    /**
     * This is the only member that changes anything; the context in TopicContextImpl does not hold
     * the metrics but pushes them to multiplexer state.
     */
    void setTopicMetrics(Topic topic, TopicMetrics newMetrics);

    LatencyRecorder getLatencyRecorder();
}
