package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.licence.LicenceQuery;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The terms of a candidate licence that {@link LicenceChecks} checks.
 */
public interface LicenceData extends LicenceQuery {

    /**
     * @return the licensed features
     */
    Collection<LicenceQuery.ProductFeature> features();

    /**
     * @return the pattern that the product release must match
     */
    Pattern versionPattern();

    /**
     * @return the address rules one of which the host must match; empty for
     *         no restriction
     */
    Collection<AddressRule> ipAddressRules();

    /**
     * @return the MAC addresses one of which the host must have; empty for
     *         no restriction
     */
    Collection<String> macAddresses();
}
