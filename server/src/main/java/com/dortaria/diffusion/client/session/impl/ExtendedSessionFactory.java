package com.dortaria.diffusion.client.session.impl;

/** Skeleton. */
public interface ExtendedSessionFactory {
}
