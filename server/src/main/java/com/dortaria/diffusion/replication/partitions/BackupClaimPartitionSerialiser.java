/*
 * Writes and reads the backup processor that ClaimPartition makes, whose only state is the claimed
 * partition log, by handing that log to the partition log serialiser; reading wraps the decoded
 * log in a new BackupClaimPartition, which then replaces the entry on the backup replica.
 */
package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.topic.log.PartitionLogSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimPartition.BackupClaimPartition}.
 */
@Immutable
public final class BackupClaimPartitionSerialiser extends AbstractSerialiser<ClaimPartition.BackupClaimPartition> {

    private final PartitionLogSerialiser partitionLogSerialiser;

    /**
     * Constructor.
     *
     * @param partitionLogSerialiser the serialiser of the partition log
     */
    public BackupClaimPartitionSerialiser(PartitionLogSerialiser partitionLogSerialiser) {
        this.partitionLogSerialiser = partitionLogSerialiser;
    }

    @Override
    public void write(OutputStream out, ClaimPartition.BackupClaimPartition value) throws IOException {
        // The wire form is just the log's own encoding with no prefix, so the reading side must
        // use a matching PartitionLogSerialiser.
        partitionLogSerialiser.write(out, value.getLog());
    }

    @Override
    protected ClaimPartition.BackupClaimPartition readUnchecked(InputStream in) throws IOException {
        return new ClaimPartition.BackupClaimPartition(partitionLogSerialiser.read(in));
    }
}
