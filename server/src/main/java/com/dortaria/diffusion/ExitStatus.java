package com.dortaria.diffusion;

/**
 * The status with which a standalone server process exits.
 */
public enum ExitStatus {
    /**
     * The server stopped cleanly.
     */
    CLEAN_SHUTDOWN(0),

    /**
     * The server failed to start.
     */
    FAILED_TO_START(1);

    private final int code;

    ExitStatus(int code) {
        this.code = code;
    }

    /**
     * @return the process exit code
     */
    public int getCode() {
        return code;
    }
}
