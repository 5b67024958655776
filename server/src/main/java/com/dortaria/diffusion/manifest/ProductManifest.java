package com.dortaria.diffusion.manifest;

/**
 * The name, version and build of the server product, as recorded in its jar manifest.
 */
public interface ProductManifest {

    /**
     * @return the date of the build
     */
    String getBuildDate();

    /**
     * @return the product name
     */
    String getProductName();

    /**
     * @return the release, for example {@code 6.11.2}
     */
    String getReleaseString();

    /**
     * @return the code name of the release
     */
    String getCodeName();

    /**
     * @return the change list from which the product was built
     */
    String getChangeList();
}
