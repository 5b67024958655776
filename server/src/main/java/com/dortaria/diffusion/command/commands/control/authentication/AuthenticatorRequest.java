package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A request to a control session's authentication handler to decide on a session's authentication.
 */
@ThreadSafe
public final class AuthenticatorRequest implements ContextInjectable<ConversationId> {

    private final String principal;
    private final Credentials credentials;
    private final Map<String, String> sessionProperties;
    private final Map<String, String> proposedProperties;
    private volatile ConversationId context;

    /**
     * Constructor.
     *
     * @param principal the principal
     * @param credentials the credentials
     * @param sessionProperties the session properties
     * @param proposedProperties the proposed properties
     */
    public AuthenticatorRequest(String principal, Credentials credentials, Map<String, String> sessionProperties, Map<String, String> proposedProperties) {
        this.principal = principal;
        this.credentials = credentials;
        this.sessionProperties = sessionProperties;
        this.proposedProperties = proposedProperties;
    }

    /**
     * @return the principal
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return the credentials
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * @return the session properties
     */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    /**
     * @return the proposed properties
     */
    public Map<String, String> getProposedProperties() {
        return proposedProperties;
    }

    @Override
    public void setContext(ConversationId context) {
        this.context = context;
    }

    /**
     * @return the conversation ID injected as the context, or null if none has been
     */
    public ConversationId getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "AuthenticatorRequest[" + "principal=" + principal + ", " + "credentials=" + credentials + ", " + "sessionProperties=" + sessionProperties + ", " + "proposedProperties=" + proposedProperties + ']';
    }
}
