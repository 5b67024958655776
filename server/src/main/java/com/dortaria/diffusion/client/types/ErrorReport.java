package com.dortaria.diffusion.client.types;

/**
 * An error found in a request, such as a script or query, with where it was found.
 */
public interface ErrorReport {

    /**
     * @return a description of the error
     */
    String getMessage();

    /**
     * @return the line of the error, from 1, or 0 if not known
     */
    int getLine();

    /**
     * @return the column of the error, from 0, or 0 if not known
     */
    int getColumn();
}
