/*
 * Encodes a SessionTreeBranchList for commands as just its list of strings, with write and read as
 * exact mirrors.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SessionTreeBranchList}: the session tree branches.
 */
@Immutable
@CommandSerialiser(spec = "session-tree-branch-list", valueType = SessionTreeBranchList.class)
public final class SessionTreeBranchListSerialiser extends AbstractSerialiser<SessionTreeBranchList> {

    @Override
    public void write(OutputStream out, SessionTreeBranchList value) throws IOException {
        // Nothing is written beyond what writeStrings writes, so the read side must call
        // readStrings and nothing else.
        EncodedDataCodec.writeStrings(out, value.getSessionTreeBranches());
    }

    @Override
    protected SessionTreeBranchList readUnchecked(InputStream in) throws IOException {
        // The constructor copies the decoded list, so the result is unmodifiable whatever
        // readStrings returns.
        return new SessionTreeBranchList(EncodedDataCodec.readStrings(in));
    }
}
