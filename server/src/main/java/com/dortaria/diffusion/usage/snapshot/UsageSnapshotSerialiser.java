/*
 * Encodes a usage snapshot as a flat sequence of fields and decodes it in the same order. Read
 * must mirror write field for field, so any change to one needs the same change to the other. Each
 * enum travels as one byte holding its ordinal, so reordering the UsageType or SampleSnapshotType
 * constants changes what existing encoded data means.
 */
package com.dortaria.diffusion.usage.snapshot;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.usage.UsageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of a {@link UsageSnapshot}: usage type, licence UUID, instance identifier,
 * instance start time and server name, then the sample snapshot: number, time, type, details and
 * samples.
 */
@Immutable
@CommandSerialiser(spec = "usage-snapshot", valueType = UsageSnapshot.class)
public final class UsageSnapshotSerialiser extends AbstractSerialiser<UsageSnapshot> {

    @Override
    public void write(OutputStream out, UsageSnapshot value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getUsageType().ordinal());
        EncodedDataCodec.writeString(out, value.getLicenceUuid());
        EncodedDataCodec.writeString(out, value.getInstanceIdentifier());
        EncodedDataCodec.writeInt64(out, value.getInstanceStartTime());
        EncodedDataCodec.writeString(out, value.getServerName());
        // The sample snapshot's fields follow the five identity fields directly, with no length or
        // marker between them.
        final SampleSnapshot sample = value.getSampleSnapshot();
        EncodedDataCodec.writeInt64(out, sample.getSnapshotNumber());
        EncodedDataCodec.writeInt64(out, sample.getSnapshotTime());
        EncodedDataCodec.writeByte(out, (byte) sample.getSampleSnapshotType().ordinal());
        EncodedDataCodec.writeStringMap(out, sample.getDetails());
        // The read side expects this map as a 32-bit entry count followed by pairs of a string
        // name and a 64-bit value.
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeInt64, sample.getSamples());
    }

    @Override
    protected UsageSnapshot readUnchecked(InputStream in) throws IOException {
        // The byte is used as an index into the enum's constants, so a value outside their range
        // throws ArrayIndexOutOfBoundsException.
        final UsageType usageType = UsageType.values()[EncodedDataCodec.readByte(in)];
        final String licenceUuid = EncodedDataCodec.readString(in);
        final String instanceIdentifier = EncodedDataCodec.readString(in);
        final long instanceStartTime = EncodedDataCodec.readInt64(in);
        final String serverName = EncodedDataCodec.readString(in);
        final long snapshotNumber = EncodedDataCodec.readInt64(in);
        final long snapshotTime = EncodedDataCodec.readInt64(in);
        final SampleSnapshotType type = SampleSnapshotType.values()[EncodedDataCodec.readByte(in)];
        final Map<String, String> details = EncodedDataCodec.readStringMap(in);
        final Map<String, Long> samples = new HashMap<>();
        // A count of zero or less yields an empty map. A count of 2 reads two name and value
        // pairs, in the order they were written.
        for (int n = EncodedDataCodec.readInt32(in); n > 0; n--) {
            samples.put(EncodedDataCodec.readString(in), EncodedDataCodec.readInt64(in));
        }
        // SampleSnapshot copies both maps with Map.copyOf, so the decoded snapshot does not keep
        // these mutable maps.
        return new UsageSnapshot(usageType, licenceUuid, instanceIdentifier, instanceStartTime, serverName,
            new SampleSnapshot(snapshotNumber, snapshotTime, type, details, samples));
    }
}
