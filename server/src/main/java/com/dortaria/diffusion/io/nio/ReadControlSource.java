package com.dortaria.diffusion.io.nio;

/** Skeleton. */
public enum ReadControlSource {
    ;
}
