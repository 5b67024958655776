package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.control.ControlGroup;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The parameters of a handler registered for a branch of the topic tree.
 */
@Immutable
public final class TopicControlRegistrationParameters extends ControlRegistrationParameters {

    private final String path;
    private final List<String> sessionProperties;

    /**
     * Constructor.
     *
     * @param serviceId the identifier of the service the handler handles
     * @param controlGroup the control group
     * @param path the branch the handler handles
     * @param sessionProperties the session properties of the sender that go with each request to the handler
     */
    public TopicControlRegistrationParameters(int serviceId, ControlGroup controlGroup, String path,
        List<String> sessionProperties) {
        super(serviceId, controlGroup);
        this.path = Objects.requireNonNull(path);
        this.sessionProperties = List.copyOf(sessionProperties);
    }

    /**
     * @return the branch the handler handles
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the session properties of the sender that go with each request to the handler
     */
    public List<String> getSessionProperties() {
        return sessionProperties;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && path.equals(((TopicControlRegistrationParameters) o).path) &&
            sessionProperties.equals(((TopicControlRegistrationParameters) o).sessionProperties);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + path.hashCode()) + sessionProperties.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " " + path + " " + sessionProperties;
    }
}
