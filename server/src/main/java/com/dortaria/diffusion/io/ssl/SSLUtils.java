package com.dortaria.diffusion.io.ssl;

/** Skeleton. */
public class SSLUtils {
}
