package com.dortaria.diffusion.control;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A named group of control handlers. Handlers of one control point that are
 * registered in the same group share the work; a control point binds one
 * group at a time.
 */
@Immutable
public final class ControlGroup {

    /**
     * The group of handlers registered without a group name.
     */
    public static final ControlGroup DEFAULT = new ControlGroup("");

    private final String name;

    /**
     * Constructor.
     *
     * @param name the group name
     */
    public ControlGroup(String name) {
        this.name = Objects.requireNonNull(name);
    }

    /**
     * @return the group name
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ControlGroup && name.equals(((ControlGroup) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "ControlGroup[" + name + "]";
    }
}
