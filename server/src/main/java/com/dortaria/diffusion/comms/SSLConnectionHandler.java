package com.dortaria.diffusion.comms;

/** Skeleton. */
public class SSLConnectionHandler {
}
