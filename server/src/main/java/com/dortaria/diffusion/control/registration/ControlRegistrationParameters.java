package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.control.ControlGroup;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * What a control handler registers for: the service it handles and its
 * control group.
 */
@Immutable
public class ControlRegistrationParameters {

    private final int serviceId;
    private final ControlGroup controlGroup;

    /**
     * Constructor.
     *
     * @param serviceId the identifier of the service the handler handles
     * @param controlGroup the control group
     */
    public ControlRegistrationParameters(int serviceId, ControlGroup controlGroup) {
        this.serviceId = serviceId;
        this.controlGroup = Objects.requireNonNull(controlGroup);
    }

    /**
     * @return the identifier of the service the handler handles
     */
    public final int getServiceId() {
        return serviceId;
    }

    /**
     * @return the control group
     */
    public final ControlGroup getControlGroup() {
        return controlGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        final ControlRegistrationParameters other = (ControlRegistrationParameters) o;
        return serviceId == other.serviceId && controlGroup.equals(other.controlGroup);
    }

    @Override
    public int hashCode() {
        return 31 * serviceId + controlGroup.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + serviceId + ", " + controlGroup + "]";
    }
}
