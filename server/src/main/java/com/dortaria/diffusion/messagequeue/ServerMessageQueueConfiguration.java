package com.dortaria.diffusion.messagequeue;

/**
 * SKELETON
 */
public interface ServerMessageQueueConfiguration {
}
