package com.dortaria.diffusion.command.server.dispatch;

import java.util.function.Supplier;

/**
 * Supplies the {@link DispatchToPartitionOwner} once it has been built, for components built
 * before it.
 */
@FunctionalInterface
public interface DispatchToPartitionOwnerSupplier extends Supplier<DispatchToPartitionOwner> {
}
