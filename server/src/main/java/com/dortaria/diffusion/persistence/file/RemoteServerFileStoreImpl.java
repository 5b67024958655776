package com.dortaria.diffusion.persistence.file;

/**
 * RemoteServerFileStoreImpl.
 */
public class RemoteServerFileStoreImpl {
}
