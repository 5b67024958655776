package com.dortaria.diffusion.threads;

/**
 * Base class that pads the start of an object by a cache line, so that fields written by one
 * thread do not share a cache line with another object's fields.
 */
@SuppressWarnings("unused")
public abstract class CacheLinePrePadding {
    private long p01;
    private long p02;
    private long p03;
    private long p04;
    private long p05;
    private long p06;
    private long p07;
    private long p08;
}
