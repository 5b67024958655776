package com.dortaria.diffusion.rest;

/** Skeleton. */
public interface RequestResponseHandler<T, U> {
}
