package com.dortaria.diffusion.clients.properties.notifiers;


/**
 * A session event notifier that passes each event to a changing set of
 * notifiers.
 */
public interface SessionEventNotifiers extends SessionEventNotifier {

    /**
     * @param notifier a notifier to receive events
     */
    void addNotifier(SessionEventNotifier notifier);

    /**
     * @param notifier a notifier to receive no more events
     */
    void removeNotifier(SessionEventNotifier notifier);
}
