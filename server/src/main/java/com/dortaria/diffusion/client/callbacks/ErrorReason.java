package com.dortaria.diffusion.client.callbacks;

/** Skeleton. */
public enum ErrorReason {
    ;
}
