/*
 * Serialises a backup claim lock as nothing but its inner lock allocation, delegating both
 * directions to the allocation serialiser. The two therefore share one byte layout, and a change
 * to the allocation format changes this one as well.
 */
package com.dortaria.diffusion.hazelcast.sessionlocks;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ClaimSessionLock.BackupClaimSessionLock}.
 */
@Immutable
public final class BackupClaimSessionLockSerialiser extends AbstractSerialiser<ClaimSessionLock.BackupClaimSessionLock> {

    private final ClusterSessionLockSerialiser lockSerialiser;

    /**
     * Constructor.
     *
     * @param lockSerialiser the serialiser of the lock allocation
     */
    public BackupClaimSessionLockSerialiser(ClusterSessionLockSerialiser lockSerialiser) {
        this.lockSerialiser = lockSerialiser;
    }

    @Override
    public void write(OutputStream out, ClaimSessionLock.BackupClaimSessionLock value) throws IOException {
        lockSerialiser.write(out, value.getLock());
    }

    @Override
    protected ClaimSessionLock.BackupClaimSessionLock readUnchecked(InputStream in) throws IOException {
        // Reading mirrors the write: everything this value occupies in the stream belongs to the
        // wrapped allocation.
        return new ClaimSessionLock.BackupClaimSessionLock(lockSerialiser.read(in));
    }
}
