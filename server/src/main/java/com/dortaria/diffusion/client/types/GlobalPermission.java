package com.dortaria.diffusion.client.types;

/**
 * Permissions that apply to the server as a whole rather than to topic paths.
 */
public enum GlobalPermission implements Permission {
    /** Authenticate sessions, as an authentication handler. */
    AUTHENTICATE,
    /** View other sessions. */
    VIEW_SESSION,
    /** Change other sessions. */
    MODIFY_SESSION,
    /** Register handlers with the server. */
    REGISTER_HANDLER,
    /** View the server's state and statistics. */
    VIEW_SERVER,
    /** Control the server. */
    CONTROL_SERVER,
    /** View the security configuration. */
    VIEW_SECURITY,
    /** Change the security configuration. */
    MODIFY_SECURITY,
    /** Read topic views. */
    READ_TOPIC_VIEWS,
    /** Create and remove topic views. */
    MODIFY_TOPIC_VIEWS,
    /** A permission this version does not know. */
    UNKNOWN_GLOBAL_PERMISSION
}
