package com.dortaria.diffusion.loadbalancing;

import java.util.List;

/**
 * Chooses one of the available end points.
 *
 * @param <T> the type of the end points
 */
public interface LoadBalancingStrategy<T> {

    /**
     * Choose an end point.
     *
     * @param binding the available end points
     * @return the end point, or null if none is available
     */
    T select(EndPointBinding<T> binding);

    /**
     * The end points from which a strategy chooses.
     *
     * @param <T> the type of the end points
     */
    interface EndPointBinding<T> {

        /**
         * @param endPoint an end point
         * @return true if the end point is still available
         */
        boolean isAvailable(T endPoint);

        /**
         * @return the available end points
         */
        List<T> getAvailableEndPoints();

        /**
         * @return the time at which an end point was last added, in
         *         milliseconds, or 0 if none has been added
         */
        long lastAddedTime();
    }
}
