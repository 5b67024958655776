/*
 * Sends a remote server definition over the wire in the same form used to persist it, by reusing
 * the persistence serialiser.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.serialisers.PersistedFormSerialiser;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link RemoteServerDefinition}: its persisted form.
 */
@Immutable
@CommandSerialiser(spec = "remote-server-definition", valueType = RemoteServerDefinition.class)
public final class RemoteServerDefinitionSerialiser extends PersistedFormSerialiser<RemoteServerDefinition> {

    /**
     * Constructor.
     *
     * @param serialisedObjectSerialiser the serialiser it delegates to
     */
    public RemoteServerDefinitionSerialiser(SerialisedObjectSerialiser serialisedObjectSerialiser) {
        // The wire format is tied to the persisted form: a change to
        // RemoteServerPersistenceSerialiser changes what this serialiser writes and reads.
        super(new RemoteServerPersistenceSerialiser(), serialisedObjectSerialiser);
    }
}
