/*
 * Persists a branch mapping table as a flat stream: the session tree branch string, a 32-bit
 * count, then a session filter and topic tree branch string pair for each mapping, in list order.
 * read consumes exactly the same sequence, so write and read must change together. The mappings
 * come back as private immutable pairs, wrapped in a BranchMappingTableImpl.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Persists branch mapping tables: the session tree branch, then each mapping
 * as its session filter and topic tree branch.
 */
@Immutable
public final class BranchMappingTablePersistenceSerialiser
    extends AbstractPersistenceSerialiser<SessionTrees.BranchMappingTable> {

    /**
     * Constructor.
     */
    public BranchMappingTablePersistenceSerialiser() {
        super(SerialisedKey.Type.BRANCH_MAPPING_TABLE);
    }

    @Override
    String nameOf(SessionTrees.BranchMappingTable table) {
        // The session tree branch is the table's name, and write also puts it at the start of the
        // stream.
        return table.getSessionTreeBranch();
    }

    @Override
    void write(OutputStream out, SessionTrees.BranchMappingTable table) throws IOException {
        EncodedDataCodec.writeString(out, table.getSessionTreeBranch());
        final List<SessionTrees.BranchMapping> mappings = table.getBranchMappings();
        // The count lets read size its list and know how many pairs follow; an empty table writes
        // 0 and no pairs.
        EncodedDataCodec.writeInt32(out, mappings.size());
        for (SessionTrees.BranchMapping mapping : mappings) {
            EncodedDataCodec.writeString(out, mapping.getSessionFilter());
            EncodedDataCodec.writeString(out, mapping.getTopicTreeBranch());
        }
    }

    @Override
    SessionTrees.BranchMappingTable read(InputStream in, SerialisedObject serialised) throws IOException {
        final String sessionTreeBranch = EncodedDataCodec.readString(in);
        final int size = EncodedDataCodec.readInt32(in);
        // A count of 0 gives an empty list and the loop below reads nothing more.
        final List<SessionTrees.BranchMapping> mappings = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments left to right, so the first string read is the
            // session filter and the second the topic tree branch, matching the order write used.
            mappings.add(new Mapping(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in)));
        }
        return new BranchMappingTableImpl(sessionTreeBranch, mappings);
    }

    private static final class Mapping implements SessionTrees.BranchMapping {
        private final String sessionFilter;
        private final String topicTreeBranch;

        Mapping(String sessionFilter, String topicTreeBranch) {
            this.sessionFilter = sessionFilter;
            this.topicTreeBranch = topicTreeBranch;
        }

        @Override
        public String getSessionFilter() {
            return sessionFilter;
        }

        @Override
        public String getTopicTreeBranch() {
            return topicTreeBranch;
        }

        @Override
        public String toString() {
            // Joins filter and branch with an arrow; for example, filter "x" and branch "y" give
            // "x -> y".
            return sessionFilter + " -> " + topicTreeBranch;
        }
    }
}
