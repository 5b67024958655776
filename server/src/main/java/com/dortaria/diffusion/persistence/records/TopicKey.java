package com.dortaria.diffusion.persistence.records;

/**
 * TopicKey.
 */
public class TopicKey {
}
