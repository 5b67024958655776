/*
 * Holds one regular expression as the rule for a proposed session property; the pattern is only
 * stored here, and equality, hashing and text all derive from that pattern string.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A proposed session property whose value must match a regular expression.
 */
@Immutable
public final class MatchesSessionPropertyValidationImpl implements SystemAuthenticationControl.SessionPropertyValidation {

    private final String regex;

    /**
     * Constructor.
     *
     * @param regex the regular expression
     */
    public MatchesSessionPropertyValidationImpl(String regex) {
        this.regex = regex;
    }

    /**
     * @return the regular expression
     */
    public String getRegex() {
        return regex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MatchesSessionPropertyValidationImpl)) {
            return false;
        }
        final MatchesSessionPropertyValidationImpl other = (MatchesSessionPropertyValidationImpl) o;
        // Equal only when the pattern strings are equal character for character, so two patterns
        // written differently are unequal even if they match the same values; two null patterns
        // are equal.
        return Objects.equals(regex, other.regex);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the single field stays consistent with equals; a null pattern hashes
        // to 31.
        return Objects.hash(regex);
    }

    @Override
    public String toString() {
        return "MatchesSessionPropertyValidationImpl[" + regex + "]";
    }
}
