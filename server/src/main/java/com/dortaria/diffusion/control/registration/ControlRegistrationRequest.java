package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to register a control handler.
 *
 * @param <K> the type of the registration parameters
 */
@Immutable
public final class ControlRegistrationRequest<K extends ControlRegistrationParameters> {

    private final K parameters;
    private final ConversationId conversationID;

    /**
     * Constructor.
     *
     * @param parameters what the handler registers for
     * @param conversationID the conversation through which the handler is called
     */
    public ControlRegistrationRequest(K parameters, ConversationId conversationID) {
        this.parameters = Objects.requireNonNull(parameters);
        this.conversationID = Objects.requireNonNull(conversationID);
    }

    /**
     * @return what the handler registers for
     */
    public K getParameters() {
        return parameters;
    }

    /**
     * @return the conversation through which the handler is called
     */
    public ConversationId getConversationID() {
        return conversationID;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ControlRegistrationRequest &&
            parameters.equals(((ControlRegistrationRequest<?>) o).parameters) &&
            conversationID.equals(((ControlRegistrationRequest<?>) o).conversationID);
    }

    @Override
    public int hashCode() {
        return 31 * parameters.hashCode() + conversationID.hashCode();
    }

    @Override
    public String toString() {
        return "ControlRegistrationRequest[" + parameters + ", " + conversationID + "]";
    }
}
