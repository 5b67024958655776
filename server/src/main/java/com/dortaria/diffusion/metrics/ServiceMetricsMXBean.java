package com.dortaria.diffusion.metrics;

import com.dortaria.diffusion.management.Description;

/**
 * Management interface to the metrics of a service in one direction.
 */
@Description("Management interface to the metrics of a service in one direction")
public interface ServiceMetricsMXBean {

    /**
     * @return the requests
     */
    @Description("The requests")
    long getRequests();

    /**
     * @return the responses
     */
    @Description("The responses")
    long getResponses();

    /**
     * @return the errors
     */
    @Description("The errors")
    long getErrors();
}
