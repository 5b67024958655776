package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link JmxServices} in the cases where JMX fetching is disabled.
 */
public class DisabledJmxServices implements JmxServices {

    @Override
    public CompletableFuture<JmxFetchResponse> fetchJmxValues(Object session, JmxFetchRequest command) {
        // Throws straight away rather than returning a failed future, so callers see the exception
        // directly.
        throw new UnsupportedOperationException();
    }
}
