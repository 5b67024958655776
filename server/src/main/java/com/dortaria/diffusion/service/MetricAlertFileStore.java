package com.dortaria.diffusion.service;

import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;

import java.util.function.Consumer;

/**
 * Keeps the metric alerts in a file, so that they outlive a restart.
 */
public interface MetricAlertFileStore extends SerialisedObjectFileStore<InternalMetricAlert> {

    /**
     * Stores an alert, replacing any alert of the same name.
     *
     * @param alert the alert
     */
    void add(InternalMetricAlert alert);

    /**
     * Removes an alert.
     *
     * @param name the name of the alert
     */
    void remove(String name);

    /**
     * Passes each stored alert to a consumer.
     *
     * @param consumer the consumer
     */
    void restore(Consumer<InternalMetricAlert> consumer);
}
