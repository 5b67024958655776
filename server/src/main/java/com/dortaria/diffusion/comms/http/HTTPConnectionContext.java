package com.dortaria.diffusion.comms.http;

/** Skeleton. */
public interface HTTPConnectionContext {
}
