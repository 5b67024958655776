package com.dortaria.diffusion.api.webserver;

import java.util.Map;

/**
 * What an HTTP service handler is told about the service it serves.
 */
public interface HTTPServiceDetails {

    /**
     * @return the service name
     */
    String getName();

    /**
     * @return the properties configured for the service
     */
    Map<String, String> getProperties();
}
