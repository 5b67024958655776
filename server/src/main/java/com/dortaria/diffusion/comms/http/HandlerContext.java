package com.dortaria.diffusion.comms.http;

/** Skeleton. */
public enum HandlerContext {
    ;
}
