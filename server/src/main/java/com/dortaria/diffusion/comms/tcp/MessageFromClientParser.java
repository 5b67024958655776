package com.dortaria.diffusion.comms.tcp;

/** Skeleton. */
public interface MessageFromClientParser {
}
