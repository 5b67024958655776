package com.dortaria.diffusion.comms.connection.response;

/** Skeleton. */
public enum ResponseCode {
    ;
}
