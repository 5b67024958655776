package com.dortaria.diffusion.mqtt;

/** Skeleton. */
public enum ConnectReason {
    ;
}
