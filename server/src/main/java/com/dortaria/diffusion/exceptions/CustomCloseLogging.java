package com.dortaria.diffusion.exceptions;

/**
 * Implemented by exceptions that choose how they are logged when they close a session.
 */
public interface CustomCloseLogging {

    /**
     * @return true if the stack trace should be left out of the close log
     */
    boolean getOmitStackTrace();
}
