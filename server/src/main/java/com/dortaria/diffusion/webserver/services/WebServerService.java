package com.dortaria.diffusion.webserver.services;

/** Skeleton. */
public interface WebServerService {
}
