package com.dortaria.diffusion.licence.agent;

/**
 * Parses the address rules of a licence.
 */
final class a {

    private a() {
    }

    /**
     * @param rule an address or address range of a licence
     * @return the rule
     */
    static IpAddressRange a(String rule) {
        return IpAddressRange.parse(rule);
    }
}
