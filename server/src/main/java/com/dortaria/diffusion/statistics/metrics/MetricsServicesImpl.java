package com.dortaria.diffusion.statistics.metrics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link MetricsServices} of a server that is not in a cluster: it answers
 * requests for itself and fails others with
 * {@link ErrorReason#CLUSTER_ROUTING}.
 */
@ThreadSafe
public class MetricsServicesImpl implements MetricsServices {

    private final MeasuredEntityClassMetricsCollator collator;
    private final ServerConfig serverConfig;

    /**
     * Constructor.
     *
     * @param collator the source of the local metrics
     * @param serverConfig the server configuration
     */
    public MetricsServicesImpl(MeasuredEntityClassMetricsCollator collator, ServerConfig serverConfig) {
        this.collator = collator;
        this.serverConfig = serverConfig;
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> fetchMetrics(
        Object session,
        MeasuredEntityClassMetricsRequest request) {
        if (!isForThisServer(request)) {
            return CompletableFuture.failedFuture(new ErrorReasonException(ErrorReason.CLUSTER_ROUTING));
        }
        return CompletableFuture.completedFuture(collator.getAllMetrics(request.getMeasuredEntityClass()));
    }

    /**
     * @param request the request
     * @return true if the request names no server or this server
     */
    protected final boolean isForThisServer(MeasuredEntityClassMetricsRequest request) {
        return request.getServerName() == null || request.getServerName().equals(serverConfig.getServerName());
    }
}
