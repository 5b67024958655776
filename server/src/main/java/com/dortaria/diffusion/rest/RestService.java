package com.dortaria.diffusion.rest;

/** Skeleton. */
public interface RestService {
}
