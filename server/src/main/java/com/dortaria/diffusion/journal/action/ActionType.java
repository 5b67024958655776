package com.dortaria.diffusion.journal.action;

/**
 * Journable actions that are not commands. Their identifiers are negative so
 * that they never collide with the identifiers of command services, which are
 * also used as action identifiers.
 */
public enum ActionType {

    /**
     * A client session has connected.
     */
    CLIENT_CONNECTION_ACTION(-1, "client-connection"),

    /**
     * A session lock has been released.
     */
    RELEASE_SESSION_LOCK_ACTION(-2, "release-session-lock");

    private final int id;
    private final String actionName;

    ActionType(int id, String actionName) {
        this.id = id;
        this.actionName = actionName;
    }

    /**
     * @return the action identifier
     */
    public int getId() {
        return id;
    }

    /**
     * @return the name by which journaling of the action is enabled
     */
    public String getActionName() {
        return actionName;
    }
}
