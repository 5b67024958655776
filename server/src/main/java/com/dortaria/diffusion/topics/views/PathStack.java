package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborScalar;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * The parts of a reference topic path, built up by the nodes of an evaluator chain. Each node pushes its part before
 * passing on and pops it afterwards. The parts carry their own separators: a constant part such as {@code "a/"} is
 * followed directly by the part that comes after it.
 */
@NotThreadSafe
public final class PathStack {

    private final List<String> theParts = new ArrayList<>();

    /**
     * Add a part to the end of the path.
     *
     * @param part the part, which may itself contain separators
     */
    public void push(String part) {
        theParts.add(part);
    }

    /**
     * Add a part given by a scalar value to the end of the path.
     *
     * @param part the scalar, whose text is the part
     */
    public void push(CborScalar part) {
        push(part.toString());
    }

    /**
     * Remove the last part of the path.
     *
     * @throws IllegalStateException if the path is empty
     */
    public void pop() {
        if (theParts.isEmpty()) {
            throw new IllegalStateException("Path stack is empty");
        }
        theParts.remove(theParts.size() - 1);
    }

    /**
     * Replace the last part of the path.
     *
     * @param part the new last part
     * @throws IllegalStateException if the path is empty
     */
    public void replaceLastPart(String part) {
        if (theParts.isEmpty()) {
            throw new IllegalStateException("Path stack is empty");
        }
        theParts.set(theParts.size() - 1, part);
    }

    /**
     * Replace the last part of the path with a part given by a scalar value.
     *
     * @param part the scalar, whose text is the new last part
     * @throws IllegalStateException if the path is empty
     */
    public void replaceLastPart(CborScalar part) {
        replaceLastPart(part.toString());
    }

    /**
     * Check that every part pushed has been popped.
     *
     * @throws IllegalStateException if the path is not empty
     */
    public void assertEmpty() {
        if (!theParts.isEmpty()) {
            throw new IllegalStateException("Path stack not empty: " + this);
        }
    }

    /**
     * @return the path: the parts in order
     */
    @Override
    public String toString() {
        return String.join("", theParts);
    }
}
