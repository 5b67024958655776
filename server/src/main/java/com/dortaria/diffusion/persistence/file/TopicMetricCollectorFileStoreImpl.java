package com.dortaria.diffusion.persistence.file;

/**
 * TopicMetricCollectorFileStoreImpl.
 */
public class TopicMetricCollectorFileStoreImpl {
}
