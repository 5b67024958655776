/*
 * Value object for a named metric alert holding its specification and the principal that set it,
 * with equality and hashing over all three fields.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A metric alert, with the principal that set it.
 */
@Immutable
public final class MetricAlertImpl implements InternalMetricAlert {

    private final String name;
    private final String specification;
    private final AuthenticatedPrincipal principal;

    /**
     * Constructor.
     *
     * @param name the name of the alert
     * @param specification the specification of the alert
     * @param principal the principal that set it
     */
    public MetricAlertImpl(String name, String specification, AuthenticatedPrincipal principal) {
        // A null name or specification fails with NullPointerException; the principal may be null.
        this.name = Objects.requireNonNull(name);
        this.specification = Objects.requireNonNull(specification);
        this.principal = principal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSpecification() {
        return specification;
    }

    @Override
    public AuthenticatedPrincipal getPrincipal() {
        return principal;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal alerts hash alike.
        return Objects.hash(name, specification, principal);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Only another MetricAlertImpl can be equal, not other InternalMetricAlert types.
        if (!(o instanceof MetricAlertImpl)) {
            return false;
        }
        final MetricAlertImpl other = (MetricAlertImpl) o;
        // Name and specification are compared directly because the constructor rejects null; the
        // principal goes through Objects.equals because it may be null.
        return name.equals(other.name) &&
            specification.equals(other.specification) &&
            Objects.equals(principal, other.principal);
    }

    @Override
    public String toString() {
        // The principal is left out, so alerts differing only in principal print alike.
        return "MetricAlert[" + name + ", " + specification + "]";
    }
}
