package com.dortaria.diffusion.persistence.file;

/**
 * GatewayClientFileStoreImpl.
 */
public class GatewayClientFileStoreImpl {
}
