package com.dortaria.diffusion.http;

/** Skeleton. */
public interface InternalHTTPRequest {
}
