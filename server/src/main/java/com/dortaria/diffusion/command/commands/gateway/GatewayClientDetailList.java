/*
 * Holds the details of a number of gateway clients behind a read-only list.
 */
package com.dortaria.diffusion.command.commands.gateway;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The details of gateway clients.
 */
@Immutable
public final class GatewayClientDetailList {

    private final List<GatewayClientDetail> details;

    /**
     * Constructor.
     *
     * @param details the details
     */
    public GatewayClientDetailList(List<GatewayClientDetail> details) {
        // The view wraps the caller's list rather than copying it, so later changes to that list
        // still show through here.
        this.details = Collections.unmodifiableList(details);
    }

    /**
     * @return the details
     */
    public List<GatewayClientDetail> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "GatewayClientDetailList" + details;
    }
}
