package com.dortaria.diffusion.comms.connector;

/** Skeleton. */
public class ConnectorManageable {
}
