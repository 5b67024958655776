/*
 * Serialises a PathHandlerBackupProcessor by delegating to the injected serialiser of its
 * string-set hierarchy index. The processor is written as that index alone and rebuilt by wrapping
 * the index that is read back. No framing of its own is added, so the stream format is exactly the
 * index serialiser's format.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.PathHandlerBackupProcessor;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PathHandlerBackupProcessor}.
 */
@Immutable
public final class PathHandlerBackupProcessorSerialiser extends AbstractSerialiser<PathHandlerBackupProcessor> {

    /**
     * Supplied by the constructor rather than created here. Both write and read go through this
     * one instance, so the two directions use the same index encoding.
     */
    private final StringSetHierarchyIndexWrapperSerialiser stringSetHierarchyIndexWrapperSerialiser;

    /**
     * Constructor.
     *
     * @param stringSetHierarchyIndexWrapperSerialiser the serialiser of the handler index
     */
    public PathHandlerBackupProcessorSerialiser(StringSetHierarchyIndexWrapperSerialiser stringSetHierarchyIndexWrapperSerialiser) {
        this.stringSetHierarchyIndexWrapperSerialiser = stringSetHierarchyIndexWrapperSerialiser;
    }

    @Override
    public void write(OutputStream out, PathHandlerBackupProcessor value) throws IOException {
        // Only the index is written. Any other state added to the processor would have to be
        // written here too.
        stringSetHierarchyIndexWrapperSerialiser.write(out, value.getStringSetHierarchyIndex());
    }

    @Override
    protected PathHandlerBackupProcessor readUnchecked(InputStream in) throws IOException {
        // Reads exactly what write produced and wraps it in a new processor.
        return new PathHandlerBackupProcessor(stringSetHierarchyIndexWrapperSerialiser.read(in));
    }
}
