package com.dortaria.diffusion.licence.agent;

/**
 * A rule that a licence sets on the network addresses of the host.
 */
public interface AddressRule {

    /**
     * @param address an IPv4 address in dotted form
     * @return true if the rule matches the address
     */
    boolean matchesAddress(String address);
}
