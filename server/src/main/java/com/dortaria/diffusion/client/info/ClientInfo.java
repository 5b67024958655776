package com.dortaria.diffusion.client.info;

/** Skeleton. */
public class ClientInfo {
}
