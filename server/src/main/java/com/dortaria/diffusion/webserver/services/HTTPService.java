package com.dortaria.diffusion.webserver.services;

/** Skeleton. */
public class HTTPService {
}
