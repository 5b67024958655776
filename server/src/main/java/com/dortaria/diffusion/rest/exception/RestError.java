package com.dortaria.diffusion.rest.exception;

/** Skeleton. */
public enum RestError {
    ;
}
