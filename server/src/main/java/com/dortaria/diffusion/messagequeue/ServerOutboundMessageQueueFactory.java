package com.dortaria.diffusion.messagequeue;

/**
 * Creates the outbound queues of server sessions.
 */
public interface ServerOutboundMessageQueueFactory {

    /**
     * Told when a queue crosses its notification thresholds.
     */
    interface Callbacks {
        /**
         * @param lowerThreshold the threshold, as a percentage of the maximum size
         */
        void notifyLowerThreshold(int lowerThreshold);

        /**
         * @param upperThreshold the threshold, as a percentage of the maximum size
         */
        void notifyUpperThreshold(int upperThreshold);

        /**
         * @return a description of the queue's owner, for logging
         */
        String getOwner();
    }

    /**
     * @param queueConfiguration the configuration of the queue
     * @param callbacks told of threshold crossings
     * @param sessionClassStatistics the statistics of the class of the session
     * @return the queue
     */
    ServerOutboundMessageQueue create(
        OutboundQueueConfiguration queueConfiguration,
        Callbacks callbacks,
        SessionClassStatistics.MultiplexerSessionClassStatistics sessionClassStatistics);
}
