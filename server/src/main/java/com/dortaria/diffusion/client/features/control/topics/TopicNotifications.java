package com.dortaria.diffusion.client.features.control.topics;

/**
 * The topic notifications feature: notifications of topics added and removed.
 */
public interface TopicNotifications {

    /**
     * Receives topic notifications.
     */
    interface TopicNotificationListener {

        /**
         * Kinds of notification.
         */
        enum NotificationType {
            /** A topic was added. */
            ADDED,
            /** A topic was selected by the listener. */
            SELECTED,
            /** A topic was removed. */
            REMOVED,
            /** A topic was deselected by the listener. */
            DESELECTED
        }
    }
}
