package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;

/**
 * Base implementation of {@link Config}.
 *
 */
public class ConfigImpl implements Config {
    /**
     * Volatile, so a lock set on one thread is seen by isLocked and failIfLocked on other threads
     * without further synchronisation.
     */
    private volatile boolean thisIsLocked = false;

    /**
     * Constructor.
     */
    ConfigImpl() {
        // Save subclasses from the work of adding a constructor to themselves
    }

    @Override
    public final boolean isLocked() {
        return thisIsLocked;
    }

    /**
     * Flag the config and its contained {@link Config} objects as either locked or unlocked.
     *
     * @param locked <code>true</code> if the {@link Config} should be locked
     */
    public void setLocked(final boolean locked) {
        // This only changes this object's own flag. Subclasses that hold nested configs override
        // this method to pass the lock down to them.
        thisIsLocked = locked;
    }

    /**
     * Throw an exeption if locked, indicating an illegal change of configuration.
     *
     * @throws ConfigException when config is locked
     */
    protected final void failIfLocked() throws ConfigException {
        // Setters call this before validating their argument, so a locked config rejects a change
        // whether or not the new value is valid.
        if (thisIsLocked) {
            throw new ConfigException("Can not change configuration as it is locked");
        }
    }

    /**
     * Checks that a string has been supplied for the given parameter.
     *
     * @param param the name of the parameter that has the given value
     * @param value the value of the parameter
     * @return the value, with leading and trailing spaces removed
     * @throws ConfigException when string is null or all white space
     */
    protected static final String checkAndTrim(final String param, final String value) throws ConfigException {
        if (value == null) {
            throw new ConfigException(param + " is null");
        }

        // Blank input is rejected with a different message from null, so "   " fails as "not
        // supplied", while "  a " is accepted and stored as "a".
        final String trimmedValue = value.trim();
        if (trimmedValue.length() == 0) {
            throw new ConfigException(param + " not supplied");
        }

        return trimmedValue;
    }

    /**
     * Checks that the given value is between 0 and 65,535 inclusive.
     *
     * @param param the name of the parameter that has the given value
     * @param port any integer value to check
     * @return the value if it is within a valid port range
     * @throws ConfigException when integer value does not represent a valid port
     */
    protected static final int checkPort(final String param, final int port) throws ConfigException {
        // Both ends are accepted, including port 0.
        if (port < 0 || port > 65535) {
            throw new ConfigException(param + " '" + port + "' is not a valid port number");
        }
        return port;
    }

    /**
     * Checks that the given value is between min and max inclusive.
     *
     * @param param the name of the parameter that has the given value
     * @param value any value to check
     * @param min minimum value for value
     * @param max maximum value for value
     * @return the value if it is within the range
     * @throws ConfigException when value is outside of range
     */
    protected static final int checkRange(
        final String param,
        final int value,
        final int min,
        final int max)
        throws ConfigException {

        // Both bounds are inclusive. If min is greater than max, every value fails.
        if (value < min || value > max) {
            throw new ConfigException(param + " with value '" + value + "' must be in the range " + min + " to " + max);
        }
        return value;
    }

    /**
     * Checks that the given value is between min and max inclusive.
     *
     * @param param the name of the parameter that has the given value
     * @param value any value to check
     * @param min minimum value for value
     * @param max maximum value for value
     * @return the value if it is within the range
     * @throws ConfigException when value is outside of range
     */
    protected static final long checkRange(
        final String param,
        final long value,
        final long min,
        final long max)
        throws ConfigException {

        // When callers pass Long.MAX_VALUE as max, the upper test can never fail and only the
        // lower bound matters.
        if (value < min || value > max) {
            throw new ConfigException(param + " with value '" + value + "' must be in the range " + min + " to " + max);
        }
        return value;
    }
}
