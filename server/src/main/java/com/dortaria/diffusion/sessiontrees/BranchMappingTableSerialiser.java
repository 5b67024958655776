/*
 * Registers the command encoding of branch mapping tables under the spec "branch-mapping-table",
 * so that a table travels in the form the persistence serialiser gives it.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.PersistedFormSerialiser;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of a {@link BranchMappingTable}: its persisted form.
 */
@Immutable
@CommandSerialiser(spec = "branch-mapping-table", valueType = BranchMappingTable.class)
public final class BranchMappingTableSerialiser extends PersistedFormSerialiser<BranchMappingTable> {

    /**
     * Constructor.
     *
     * @param serialisedObjectSerialiser the serialiser it delegates to
     */
    public BranchMappingTableSerialiser(SerialisedObjectSerialiser serialisedObjectSerialiser) {
        // A new persistence serialiser is made for each instance and handed, with the given
        // serialised object serialiser, to the superclass, which does the reading and writing.
        super(new BranchMappingTablePersistenceSerialiser(), serialisedObjectSerialiser);
    }
}
