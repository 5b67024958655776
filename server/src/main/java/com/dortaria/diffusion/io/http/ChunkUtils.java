package com.dortaria.diffusion.io.http;

/** Skeleton. */
public class ChunkUtils {
}
