package com.dortaria.diffusion.client.session.proxy;

/**
 * Makes the authentication a session gives to an HTTP proxy.
 */
public interface ProxyAuthenticationFactory {
}
