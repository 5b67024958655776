package com.dortaria.diffusion.reports;

/**
 * A record of a report whose fields are the constants of an enum.
 *
 * @param <E> the enum of the fields
 */
public interface Record<E extends Enum<E>> {

    /**
     * Set a field of the record.
     *
     * @param field the field
     * @param value the value, written as its string form; null for empty
     */
    void set(E field, Object value);
}
