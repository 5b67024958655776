package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Constrains parts of a JSON value: the values at some JSON pointers, and the
 * absence of others.
 */
@Immutable
public final class PartialJSONImpl implements Constraint {

    private final Map<String, IBytes> with;
    private final Set<String> without;

    /**
     * Constructor.
     *
     * @param with the CBOR values required at JSON pointers
     * @param without the JSON pointers that must have no value
     */
    public PartialJSONImpl(Map<String, IBytes> with, Set<String> without) {
        this.with = Collections.unmodifiableMap(new LinkedHashMap<>(with));
        this.without = Collections.unmodifiableSet(new LinkedHashSet<>(without));
    }

    /** @return the CBOR values required at JSON pointers */
    public Map<String, IBytes> getWith() {
        return with;
    }

    /** @return the JSON pointers that must have no value */
    public Set<String> getWithout() {
        return without;
    }

    @Override
    public int getId() {
        return 6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartialJSONImpl &&
            with.equals(((PartialJSONImpl) o).with) &&
            without.equals(((PartialJSONImpl) o).without);
    }

    @Override
    public int hashCode() {
        return Objects.hash(with, without);
    }

    @Override
    public String toString() {
        return "PartialJSON[with " + with.keySet() + ", without " + without + "]";
    }
}
