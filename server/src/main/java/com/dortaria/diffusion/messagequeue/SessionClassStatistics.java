package com.dortaria.diffusion.messagequeue;

/**
 * SKELETON
 */
public class SessionClassStatistics {
}
