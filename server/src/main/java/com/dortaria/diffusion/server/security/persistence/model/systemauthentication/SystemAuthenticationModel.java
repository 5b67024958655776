package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.server.security.persistence.model.Model;

import java.util.Map;
import java.util.Set;

/**
 * The principals of the server and how anonymous sessions are treated.
 */
public interface SystemAuthenticationModel extends Model {

    /** @return the principals by name */
    Map<String, Principal> getPrincipals();

    /** @return what is done with anonymous sessions */
    SystemAuthenticationControl.AnonymousConnectionAction getAnonymousAction();

    /** @return the roles of allowed anonymous sessions */
    Set<String> getRolesForAnonymousSessions();

    /** @return the session properties clients may propose */
    PropertyValidation getPropertyValidation();
}
