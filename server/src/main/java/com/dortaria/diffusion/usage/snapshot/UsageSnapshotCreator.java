package com.dortaria.diffusion.usage.snapshot;

import java.util.function.Function;

/**
 * Creates the usage snapshot of this instance of a type.
 */
public interface UsageSnapshotCreator extends Function<SampleSnapshotType, UsageSnapshot> {
}
