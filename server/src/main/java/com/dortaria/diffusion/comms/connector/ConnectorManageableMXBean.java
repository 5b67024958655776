package com.dortaria.diffusion.comms.connector;

/** Skeleton. */
public interface ConnectorManageableMXBean {
}
