package com.dortaria.diffusion.usage.identifier;

import java.util.function.Supplier;

/**
 * Supplies the details of the host that identify a usage instance.
 */
public interface HostDetailsSupplier extends Supplier<HostDetails> {
}
