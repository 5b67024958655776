package com.dortaria.diffusion.command.commands.management;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A request for the values of MBeans, by object name.
 */
@Immutable
public final class JmxFetchRequest {

    private final List<String> objectNames;

    /**
     * Constructor.
     *
     * @param objectNames the object names
     */
    public JmxFetchRequest(List<String> objectNames) {
        this.objectNames = objectNames;
    }

    /**
     * @return the object names
     */
    public List<String> getObjectNames() {
        return objectNames;
    }

    @Override
    public String toString() {
        return "JmxFetchRequest[" + "objectNames=" + objectNames + ']';
    }
}
