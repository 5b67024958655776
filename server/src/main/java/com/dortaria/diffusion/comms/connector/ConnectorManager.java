package com.dortaria.diffusion.comms.connector;

/**
 * Interface for a connector manager.
 *
 */
public interface ConnectorManager {

    /**
     * Return the connector for the connector name.
     *
     * @param connectorName the connector name
     * @return the Connector for the passed in connectorName
     */
    Connector getConnector(String connectorName);
}
