package com.dortaria.diffusion.persistence.file;

/**
 * MetricAlertFileStoreImpl.
 */
public class MetricAlertFileStoreImpl {
}
