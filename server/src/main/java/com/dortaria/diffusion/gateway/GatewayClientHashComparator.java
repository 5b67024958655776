package com.dortaria.diffusion.gateway;

import java.security.MessageDigest;

/**
 * Compares the configuration hashes of gateway clients in time independent of
 * their content.
 */
final class GatewayClientHashComparator {

    private GatewayClientHashComparator() {
    }

    /**
     * @param a a hash, may be {@code null}
     * @param b a hash, may be {@code null}
     * @return whether the hashes are equal
     */
    static boolean isEqual(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        return MessageDigest.isEqual(a, b);
    }
}
