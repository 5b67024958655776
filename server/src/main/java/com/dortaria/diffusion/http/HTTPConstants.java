package com.dortaria.diffusion.http;

/** Skeleton. */
public enum HTTPConstants {
    ;
}
