package com.dortaria.diffusion.webserver.services.clientservice;

/** Skeleton. */
public interface Delegate<T, U> {
}
