package com.dortaria.diffusion.rest;

/** Skeleton. */
public interface RestClientContextImpl {
}
