package com.dortaria.diffusion.persistence.file;

/**
 * SessionMetricCollectorFileStoreImpl.
 */
public class SessionMetricCollectorFileStoreImpl {
}
