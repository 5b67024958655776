package com.dortaria.diffusion.xmlproperties.builtinschemas;

/**
 * A kind of configuration file.
 */
public interface ConfigurationType {

    /**
     * @return the name of the kind of configuration, for messages
     */
    String getName();

    /**
     * @return the class of the root element of files of this kind
     */
    Class<?> getRootType();
}
