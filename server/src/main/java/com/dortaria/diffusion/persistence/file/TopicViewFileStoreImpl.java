package com.dortaria.diffusion.persistence.file;

/**
 * TopicViewFileStoreImpl.
 */
public class TopicViewFileStoreImpl {
}
