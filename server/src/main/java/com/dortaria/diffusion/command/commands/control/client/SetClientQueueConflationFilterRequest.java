package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * A request to turn the conflation of the queues of the sessions that a filter selects on or off.
 */
@Immutable
public final class SetClientQueueConflationFilterRequest {

    private final String filter;
    private final boolean conflate;

    /**
     * Constructor.
     *
     * @param filter the filter
     * @param conflate the conflate
     */
    public SetClientQueueConflationFilterRequest(String filter, boolean conflate) {
        this.filter = filter;
        this.conflate = conflate;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the conflate
     */
    public boolean getConflate() {
        return conflate;
    }

    @Override
    public String toString() {
        return "SetClientQueueConflationFilterRequest[" + "filter=" + filter + ", " + "conflate=" + conflate + ']';
    }
}
