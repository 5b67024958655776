package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.licence.LicenceQuery;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The terms of a licence that are checked before it is installed.
 */
public interface LicenceSpec extends LicenceQuery {

    /**
     * @return the licensed features
     */
    Collection<LicenceQuery.ProductFeature> getFeatureSet();

    /**
     * @return the pattern that the product release must match
     */
    Pattern getVersionPattern();

    /**
     * @return the IPv4 address ranges one of which the host must have; empty
     *         for no restriction
     */
    Collection<IpAddressRange> getAllowedAddresses();

    /**
     * @return the MAC addresses one of which the host must have; empty for
     *         no restriction
     */
    Collection<String> getAllowedMacAddresses();
}
