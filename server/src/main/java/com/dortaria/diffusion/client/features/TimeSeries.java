package com.dortaria.diffusion.client.features;

/**
 * The time series feature: topics whose value is an append-only series of events.
 */
public interface TimeSeries {

    /**
     * The metadata of a time series event.
     */
    interface EventMetadata {

        /**
         * @return the position of the event in the series
         */
        long sequence();

        /**
         * @return when the event was made, in milliseconds since the epoch
         */
        long timestamp();

        /**
         * @return the principal that made the event
         */
        String author();
    }

    /**
     * A time series event: an original event, or an edit of one.
     *
     * @param <V> the value type
     */
    interface Event<V> extends EventMetadata {

        /**
         * @return the value
         */
        V value();

        /**
         * @return the metadata of the original event; this event itself if it is original
         */
        EventMetadata originalEvent();

        /**
         * @return true if this event edits an earlier one
         */
        boolean isEditEvent();

        /**
         * @param newValue a value
         * @param <T> the type of the value
         * @return an event with the same metadata and the value
         */
        <T> Event<T> withValue(T newValue);
    }

    /**
     * Thrown when a range query is not valid.
     */
    class InvalidQueryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public InvalidQueryException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when an edit names an event that is not in the series.
     */
    class NoSuchEventException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public NoSuchEventException(String message) {
            super(message);
        }
    }
}
