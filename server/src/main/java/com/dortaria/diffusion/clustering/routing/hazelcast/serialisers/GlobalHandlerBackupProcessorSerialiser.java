/*
 * Converts a GlobalHandlerBackupProcessor to and from bytes as its collection of server UUIDs,
 * using EncodedDataCodec's string-list encoding in both directions.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.GlobalHandlerBackupProcessor;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link GlobalHandlerBackupProcessor}.
 *
 */
public final class GlobalHandlerBackupProcessorSerialiser
        extends AbstractSerialiser<GlobalHandlerBackupProcessor> {

    @Override
    protected GlobalHandlerBackupProcessor readUnchecked(InputStream source)
            throws IOException {
        // Copying into a HashSet collapses any repeated UUIDs in the stream into a single entry.
        final Set<String> serverUuids = new HashSet<>(EncodedDataCodec.readStrings(source));
        return new GlobalHandlerBackupProcessor(serverUuids);
    }

    @Override
    public void write(OutputStream target, GlobalHandlerBackupProcessor value)
            throws IOException {
        EncodedDataCodec.writeStrings(target, value.getServerUuids());
    }
}
