package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.control.ControlGroup;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The parameters of a registered authentication handler.
 */
@Immutable
public final class AuthenticatorRegistrationParameters extends ControlRegistrationParameters {

    private final String name;

    /**
     * Constructor.
     *
     * @param serviceId the identifier of the service the handler handles
     * @param controlGroup the control group
     * @param name the name of the handler, as configured in the server
     */
    public AuthenticatorRegistrationParameters(int serviceId, ControlGroup controlGroup, String name) {
        super(serviceId, controlGroup);
        this.name = Objects.requireNonNull(name);
    }

    /**
     * @return the name of the handler
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && name.equals(((AuthenticatorRegistrationParameters) o).name);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + " " + name;
    }
}
