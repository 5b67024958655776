package com.dortaria.diffusion.xmlproperties.datatypes;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the converter that the XML adapters use. The configuration loader sets it when it is
 * created, from the variables of Env.xml.
 */
@ThreadSafe
public final class DataTypeConverterSingleton {

    private static volatile DataTypeConverter converter;

    private DataTypeConverterSingleton() {
    }

    /**
     * @return the converter
     * @throws IllegalStateException if no converter has been set, as no configuration loader has
     *         been created
     */
    public static DataTypeConverter get() {
        final DataTypeConverter result = converter;
        if (result == null) {
            throw new IllegalStateException("No configuration loader has been created");
        }
        return result;
    }

    /**
     * Replaces the converter.
     *
     * @param newConverter the converter
     */
    public static void set(DataTypeConverter newConverter) {
        converter = Objects.requireNonNull(newConverter);
    }
}
