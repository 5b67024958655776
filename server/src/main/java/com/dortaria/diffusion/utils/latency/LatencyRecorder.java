/*
 * Callback that receives an operation's topic value and type for latency measurement.
 */
package com.dortaria.diffusion.utils.latency;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

public interface LatencyRecorder {

    void recordLatency(OperationType operationType,
        TopicType topicType,
        IBytes value);
}
