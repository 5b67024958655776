package com.dortaria.diffusion.command.commands.gateway;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request for the details of the gateway clients of the given types and IDs; an empty set selects all.
 */
@Immutable
public final class GatewayClientDetailListRequest {

    private final Set<String> types;
    private final Set<String> ids;

    /**
     * Constructor.
     *
     * @param types the types
     * @param ids the ids
     */
    public GatewayClientDetailListRequest(Set<String> types, Set<String> ids) {
        this.types = types;
        this.ids = ids;
    }

    /**
     * @return the types
     */
    public Set<String> getTypes() {
        return types;
    }

    /**
     * @return the ids
     */
    public Set<String> getIds() {
        return ids;
    }

    @Override
    public String toString() {
        return "GatewayClientDetailListRequest[" + "types=" + types + ", " + "ids=" + ids + ']';
    }
}
