package com.dortaria.diffusion.command.commands.control.client;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request to change the authorisation roles of the sessions that a filter selects.
 */
@Immutable
public final class ChangeAuthorisationRolesFilterRequest {

    private final String filter;
    private final Set<String> rolesToRemove;
    private final Set<String> rolesToAdd;

    /**
     * Constructor.
     *
     * @param filter the filter
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     */
    public ChangeAuthorisationRolesFilterRequest(String filter, Set<String> rolesToRemove, Set<String> rolesToAdd) {
        this.filter = filter;
        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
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
        return "ChangeAuthorisationRolesFilterRequest[" + "filter=" + filter + ", " + "rolesToRemove=" + rolesToRemove + ", " + "rolesToAdd=" + rolesToAdd + ']';
    }
}
