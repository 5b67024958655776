package com.dortaria.diffusion.comms.connection.request;

/** Skeleton. */
public enum Protocol4CredentialsTunnel {
    ;
}
