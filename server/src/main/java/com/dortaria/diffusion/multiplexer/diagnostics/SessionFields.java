package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The columns of the sessions report of a multiplexer.
 */
public enum SessionFields {
    /** The session's identity in the multiplexer. */
    ID,
    /** Whether the session is local or fan-out. */
    TYPE,
    /** The principal. */
    PRINCIPAL,
    /** The assigned roles. */
    ASSIGNED_ROLES,
    /** The identity of the session's topic selections. */
    TOPIC_SELECTIONS
}
