package com.dortaria.diffusion.client.session.proxy;

/** Skeleton. */
public interface ProxyAuthenticationFactory {
}
