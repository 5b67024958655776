/*
 * Serialises a control registration request by delegating first to the parameters serialiser and
 * then to the conversation id serialiser, and reads back in the same order. Both delegates are
 * supplied through the constructor and kept for the serialiser's lifetime.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ControlRegistrationRequest}: its parameters, then the conversation
 * ID by which the handler is addressed.
 */
@Immutable
@CommandSerialiser(spec = "control-registration-request", valueType = ControlRegistrationRequest.class)
public final class ControlRegistrationRequestSerialiser
    extends AbstractSerialiser<ControlRegistrationRequest<ControlRegistrationParameters>> {

    private final ControlRegistrationParametersSerialiser parametersSerialiser;
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param parametersSerialiser a serialiser it delegates to
     * @param conversationIdSerialiser a serialiser it delegates to
     */
    public ControlRegistrationRequestSerialiser(
        ControlRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {
        this.parametersSerialiser = parametersSerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, ControlRegistrationRequest<ControlRegistrationParameters> value)
        throws IOException {
        // The parameters must come first, because their length varies with the kind byte, and the
        // conversation id can only be found once the parameters end.
        parametersSerialiser.write(out, value.getParameters());
        conversationIdSerialiser.write(out, value.getConversationID());
    }

    @Override
    protected ControlRegistrationRequest<ControlRegistrationParameters> readUnchecked(InputStream in)
        throws IOException {
        // The parameters come back as whichever subclass their kind byte named, even though the
        // request is typed with the base class.
        final ControlRegistrationParameters parameters = parametersSerialiser.read(in);
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        // The ControlRegistrationRequest constructor rejects null parameters or a null
        // conversation id with NullPointerException.
        return new ControlRegistrationRequest<>(parameters, conversationId);
    }
}
