package com.dortaria.diffusion.licence.agent;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The parsed data of a licence, under the names its implementation uses.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public interface b extends LicenceSpec, LicenceData {

    /**
     * @return the licensed features
     */
    Collection b();

    /**
     * @return the pattern that the product release must match
     */
    Pattern a();

    /**
     * @return the address ranges of the licence
     */
    Collection c();

    /**
     * @return the MAC addresses of the licence
     */
    Collection d();

    @Override
    default Collection features() {
        return b();
    }

    @Override
    default Pattern versionPattern() {
        return a();
    }

    @Override
    default Collection ipAddressRules() {
        return c();
    }

    @Override
    default Collection macAddresses() {
        return d();
    }

    @Override
    default Collection getFeatureSet() {
        return b();
    }

    @Override
    default Pattern getVersionPattern() {
        return a();
    }

    @Override
    default Collection getAllowedAddresses() {
        return c();
    }

    @Override
    default Collection getAllowedMacAddresses() {
        return d();
    }
}
