package com.dortaria.diffusion.client.impl;

/** Skeleton. */
public class SessionGlobalsImpl {
}
