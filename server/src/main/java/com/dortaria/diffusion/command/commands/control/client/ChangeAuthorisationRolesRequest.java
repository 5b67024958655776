package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request to change the authorisation roles of a session.
 */
@Immutable
public final class ChangeAuthorisationRolesRequest extends AbstractSessionIdRequest {

    private final Set<String> rolesToRemove;
    private final Set<String> rolesToAdd;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     */
    public ChangeAuthorisationRolesRequest(InternalSessionId sessionId, Set<String> rolesToRemove, Set<String> rolesToAdd) {
        super(sessionId);
        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
    }

    /**
     * @return the roles to remove
     */
    public Set<String> getRolesToRemove() {
        return rolesToRemove;
    }

    /**
     * @return the roles to add
     */
    public Set<String> getRolesToAdd() {
        return rolesToAdd;
    }

    @Override
    public String toString() {
        return "ChangeAuthorisationRolesRequest[" + "sessionId=" + getSessionId() + ", " + "rolesToRemove=" + rolesToRemove + ", " + "rolesToAdd=" + rolesToAdd + ']';
    }
}
