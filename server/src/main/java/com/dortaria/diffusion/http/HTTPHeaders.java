package com.dortaria.diffusion.http;

/** Skeleton. */
public class HTTPHeaders {
}
