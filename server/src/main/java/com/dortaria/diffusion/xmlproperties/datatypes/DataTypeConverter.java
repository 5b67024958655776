package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import java.util.Properties;

/**
 * Converts the text of configuration values, replacing each reference {@code ${name}} to a
 * variable with the variable's value.
 */
public interface DataTypeConverter {

    /**
     * Returns a value with its variable references replaced.
     *
     * @param value the text of the value
     * @return the text with the references replaced
     * @throws APIException if a referenced variable is not defined
     */
    String getStringValue(String value) throws APIException;

    /**
     * Returns a converter that also knows the given variables, which take precedence over those
     * this converter knows.
     *
     * @param variables the variables
     * @return the converter
     */
    DataTypeConverter withVariables(Properties variables);
}
