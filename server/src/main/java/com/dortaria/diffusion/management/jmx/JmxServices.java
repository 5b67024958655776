package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Services that fetch the values of JMX MBeans for a session.
 */
public interface JmxServices {

    /**
     * Fetch the attribute values of the MBeans that a request names.
     *
     * @param session the requesting session
     * @param command the request
     * @return the values, by server name
     */
    CompletableFuture<JmxFetchResponse> fetchJmxValues(Object session, JmxFetchRequest command);
}
