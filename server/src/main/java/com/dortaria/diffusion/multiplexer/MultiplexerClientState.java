package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * A client registered with a multiplexer. Used only in the multiplexer's thread.
 */
@MultiplexerOnly
public interface MultiplexerClientState {

    /**
     * @return the identity given when the client registered, or -1 if it is not registered
     */
    int getIdentity();

    /**
     * @param identity the identity given by the multiplexer, or -1 when unregistered
     */
    void setIdentity(int identity);

    /**
     * Does the client's queued work, such as sending its queued messages.
     *
     * @param state the multiplexer's state
     * @param now the current time in milliseconds
     */
    void process(MultiplexerState state, long now);

    /**
     * @param thresholdBytes the size of queued messages below which sending may wait
     * @return true if the client has fewer queued bytes than the threshold, so sending may be
     *         delayed to gather more
     */
    boolean delaySend(int thresholdBytes);

    /**
     * Adds the client's details to a diagnostic report.
     *
     * @param record the record of the client
     */
    void diagnosticReport(Record<SessionFields> record);
}
