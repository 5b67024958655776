package com.dortaria.diffusion.rest;

import net.jcip.annotations.ThreadSafe;

/**
 * The HTTP service handler of the REST login and logout endpoints. The web server makes it by
 * name; the endpoints are set once the REST services are configured.
 */
@ThreadSafe
public final class LoginRestServiceMapper extends RestServiceHandler {

    private static volatile RestService theLoginService;
    private static volatile RestService theLogoutService;

    /**
     * Sets the endpoints.
     *
     * @param loginService the login endpoint, at {@code /rest/login}
     * @param logoutService the logout endpoint, at {@code /rest/logout}
     */
    public static void initialize(LoginService loginService, LogoutService logoutService) {
        theLoginService = loginService;
        theLogoutService = logoutService;
    }

    @Override
    protected RestService getRestService(String path) {
        if ("/rest/login".equals(path)) {
            return theLoginService;
        }
        if ("/rest/logout".equals(path)) {
            return theLogoutService;
        }
        return null;
    }
}
