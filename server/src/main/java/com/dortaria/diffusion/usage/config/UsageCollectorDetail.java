/*
 * Holds one collector endpoint: its URL plus the principal and credentials used to connect to it.
 * All three are set once in the constructor. Two details are equal only when all three fields
 * match.
 */
package com.dortaria.diffusion.usage.config;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Objects;

/**
 * Details about a single usage collector instance.
 *
 */
public final class UsageCollectorDetail {

    private final String theUrl;
    private final String thePrincipal;
    private final Credentials theCredentials;

    /**
     * Create the object.
     * @param url of collector.
     * @param principal to connect as.
     * @param credentials to connect with.
     */
    public UsageCollectorDetail(String url, String principal, Credentials credentials) {
        theUrl = url;
        thePrincipal = principal;
        theCredentials = credentials;
    }

    public String getPrincipal() {
        return thePrincipal;
    }

    public Credentials getCredentials() {
        return theCredentials;
    }

    public String getUrl() {
        return theUrl;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal details always produce the
        // same hash and behave correctly as hash set or map keys.
        return Objects.hash(theUrl, thePrincipal, theCredentials);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageCollectorDetail)) {
            return false;
        }
        UsageCollectorDetail other = (UsageCollectorDetail) obj;
        // The fields are dereferenced directly, so a detail built with a null URL, principal or
        // credentials throws NullPointerException here rather than comparing unequal.
        return theUrl.equals(other.theUrl)
            && thePrincipal.equals(other.thePrincipal)
            && theCredentials.equals(other.theCredentials);
    }

    @Override
    public String toString() {
        // Only the URL is printed; the principal and credentials never reach toString output.
        return theUrl;
    }
}
