/*
 * Keeps one validator per session property key and accepts a key-value pair only when that key has
 * a validator which accepts the value. A validator is either a fixed set of allowed values or a
 * regular expression that the whole value must match. The put methods replace any earlier
 * validator for the key, and removeValidator drops it. The map given to the constructor is where
 * all these changes are stored.
 */
package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

/**
 * The session properties that clients may propose, with the values allowed.
 * A property without a validator may not be proposed.
 */
@NotThreadSafe
public final class PropertyValidationImpl implements PropertyValidation {

    private final Map<String, Validator> validators;

    /**
     * Constructor.
     *
     * @param validators the validators by property key; used, not copied
     */
    public PropertyValidationImpl(Map<String, Validator> validators) {
        // Because the map is not copied, the put and remove methods change the caller's map, and
        // changes the caller makes show here too.
        this.validators = validators;
    }

    @Override
    public boolean isValid(String key, String value) {
        final Validator validator = validators.get(key);
        // A key with no validator is never valid, so removing a validator forbids that property.
        return validator != null && validator.isValid(value);
    }

    @Override
    public Map<String, Validator> getValidators() {
        // A read-only view, not a copy: it reflects later put and remove calls.
        return Collections.unmodifiableMap(validators);
    }

    /**
     * @param key a property key
     * @param values the values allowed
     */
    public void putSetValidator(String key, Set<String> values) {
        validators.put(key, new SetValidatorImpl(values));
    }

    /**
     * @param key a property key
     * @param regex the pattern values must match
     */
    public void putRegexValidator(String key, String regex) {
        validators.put(key, new RegexValidatorImpl(regex));
    }

    /**
     * @param key a property key that may no longer be proposed
     */
    public void removeValidator(String key) {
        validators.remove(key);
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their maps hold equal validators; validators compare by
        // their allowed set or by their regex text.
        return this == o || o instanceof PropertyValidationImpl && validators.equals(((PropertyValidationImpl) o).validators);
    }

    @Override
    public int hashCode() {
        return validators.hashCode();
    }

    @Override
    public String toString() {
        return validators.toString();
    }

    private static final class SetValidatorImpl implements Validator.SetValidator {
        private final Set<String> values;

        SetValidatorImpl(Set<String> values) {
            // Set.copyOf gives an unmodifiable copy, so getSet can return it without letting
            // callers, or later changes to the argument, alter it; it rejects null elements.
            this.values = Set.copyOf(values);
        }

        @Override
        public boolean isValid(String value) {
            return values.contains(value);
        }

        @Override
        public Set<String> getSet() {
            return values;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SetValidatorImpl && values.equals(((SetValidatorImpl) o).values);
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }

        @Override
        public String toString() {
            return "in " + values;
        }
    }

    private static final class RegexValidatorImpl implements Validator.RegexValidator {
        private final String regex;
        private final Pattern pattern;

        RegexValidatorImpl(String regex) {
            this.regex = regex;
            // The pattern is compiled once here, so an invalid pattern throws
            // PatternSyntaxException from putRegexValidator before the map is changed.
            this.pattern = Pattern.compile(regex);
        }

        @Override
        public boolean isValid(String value) {
            // matches() requires the whole value to match: with the regex [a-z]+, "abc" passes but
            // "abc1" fails.
            return pattern.matcher(value).matches();
        }

        @Override
        public String getRegex() {
            return regex;
        }

        @Override
        public boolean equals(Object o) {
            // Compared by the regex text, since Pattern has no value equality.
            return o instanceof RegexValidatorImpl && regex.equals(((RegexValidatorImpl) o).regex);
        }

        @Override
        public int hashCode() {
            return regex.hashCode();
        }

        @Override
        public String toString() {
            return "matches " + regex;
        }
    }
}
