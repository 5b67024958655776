package com.dortaria.diffusion.command.commands.gateway;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The keys of the gateway clients.
 */
@Immutable
public final class GatewayClientList {

    private final List<GatewayClientKey> clients;

    /**
     * Constructor.
     *
     * @param clients the clients
     */
    public GatewayClientList(List<GatewayClientKey> clients) {
        this.clients = clients;
    }

    /**
     * @return the clients
     */
    public List<GatewayClientKey> getClients() {
        return clients;
    }

    @Override
    public String toString() {
        return "GatewayClientList[" + "clients=" + clients + ']';
    }
}
