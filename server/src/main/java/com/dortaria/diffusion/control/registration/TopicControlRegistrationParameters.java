package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.control.ControlGroup;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The parameters of a handler registered for a branch of the topic tree.
 */
@Immutable
public final class TopicControlRegistrationParameters extends ControlRegistrationParameters {

    private final String path;

    /**
     * Constructor.
     *
     * @param serviceId the identifier of the service the handler handles
     * @param controlGroup the control group
     * @param path the branch the handler handles
     */
    public TopicControlRegistrationParameters(int serviceId, ControlGroup controlGroup, String path) {
        super(serviceId, controlGroup);
        this.path = Objects.requireNonNull(path);
    }

    /**
     * @return the branch the handler handles
     */
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && path.equals(((TopicControlRegistrationParameters) o).path);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " " + path;
    }
}
