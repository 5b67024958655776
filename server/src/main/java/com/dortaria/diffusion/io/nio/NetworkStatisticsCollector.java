package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.statistics.collectors.ServerStatisticsCollector;

import net.jcip.annotations.ThreadSafe;

/**
 * Counts the bytes read from and written to the network into the server's statistics.
 */
@ThreadSafe
public final class NetworkStatisticsCollector {

    private final ServerStatisticsCollector theServerStatistics;

    /**
     * Constructor.
     *
     * @param serverStatistics the server statistics collector that the bytes are counted into
     */
    public NetworkStatisticsCollector(ServerStatisticsCollector serverStatistics) {
        theServerStatistics = serverStatistics;
    }

    /**
     * @param bytes a number of bytes read
     */
    public void bytesRead(int bytes) {
        theServerStatistics.updateNetworkInbound(bytes);
    }

    /**
     * @param bytes a number of bytes written
     */
    public void bytesWritten(int bytes) {
        theServerStatistics.updateNetworkOutbound(bytes);
    }
}
