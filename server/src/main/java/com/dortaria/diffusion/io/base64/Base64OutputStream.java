package com.dortaria.diffusion.io.base64;

/** Skeleton. */
public class Base64OutputStream {
}
