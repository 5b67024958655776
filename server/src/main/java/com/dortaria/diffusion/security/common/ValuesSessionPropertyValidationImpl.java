/*
 * Holds the set of strings a proposed session property may take; equality, hashing and text all
 * derive from that set alone.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A proposed session property that must have one of a set of values.
 */
@Immutable
public final class ValuesSessionPropertyValidationImpl implements SystemAuthenticationControl.SessionPropertyValidation {

    private final Set<String> values;

    /**
     * Constructor.
     *
     * @param values the values allowed
     */
    public ValuesSessionPropertyValidationImpl(Set<String> values) {
        this.values = values;
    }

    /**
     * @return the values allowed
     */
    public Set<String> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValuesSessionPropertyValidationImpl)) {
            return false;
        }
        final ValuesSessionPropertyValidationImpl other = (ValuesSessionPropertyValidationImpl) o;
        // Delegates to the set's own equals, which by the Set contract ignores iteration order, so
        // {a, b} equals {b, a}; a null set equals only another null set.
        return Objects.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        // Objects.hash of one element gives 31 plus the set's hash code, which stays consistent
        // with equals because equal sets hash alike.
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        return "ValuesSessionPropertyValidationImpl[" + values + "]";
    }
}
