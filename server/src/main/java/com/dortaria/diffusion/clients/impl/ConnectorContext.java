package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

/**
 * What the clients of one connector share.
 */
interface ConnectorContext {

    /**
     * @return the connector configuration
     */
    ConnectorConfig getConfiguration();

    /**
     * @return the validator of the connector's clients
     */
    ClientValidatorImpl getValidator();

    /**
     * @return the queue configuration of the connector's clients
     */
    OutboundQueueConfiguration getQueueConfiguration();

    /**
     * @return the pool that handles the connector's inbound messages
     */
    ExecutionPool getInboundThreadPool();
}
