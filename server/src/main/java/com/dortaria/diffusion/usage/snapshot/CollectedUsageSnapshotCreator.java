package com.dortaria.diffusion.usage.snapshot;

import java.util.function.Function;

/**
 * Wraps a usage snapshot that a collector receives with the identity of the
 * collector.
 */
public interface CollectedUsageSnapshotCreator extends Function<UsageSnapshot, CollectedUsageSnapshot> {
}
