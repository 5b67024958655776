package com.dortaria.diffusion.webserver;

/** Skeleton. */
public interface WebServerManagerImpl {
}
