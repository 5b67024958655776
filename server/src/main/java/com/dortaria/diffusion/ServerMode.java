package com.dortaria.diffusion;

/**
 * How the server is hosted; registered with the component container when the server is built.
 */
public enum ServerMode {
    /**
     * The server is the operating system process.
     */
    STANDALONE,

    /**
     * The server runs inside another application.
     */
    EMBEDDED
}
