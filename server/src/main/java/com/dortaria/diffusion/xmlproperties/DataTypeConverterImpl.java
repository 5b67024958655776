package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.xmlproperties.datatypes.DataTypeConverter;
import com.dortaria.diffusion.xmlproperties.env.Env;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Replaces each reference {@code ${name}} in configuration values. A name is looked up among the
 * variables this converter was given, then among the system properties, then among the
 * environment variables.
 */
@Immutable
final class DataTypeConverterImpl implements DataTypeConverter {

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

    private final Map<String, String> variables;

    /**
     * Constructor for a converter with no variables of its own.
     */
    DataTypeConverterImpl() {
        this(Map.of());
    }

    /**
     * Constructor for a converter with the variables of Env.xml.
     *
     * @param env the content of Env.xml
     */
    DataTypeConverterImpl(Env env) {
        this(toMap(env));
    }

    private DataTypeConverterImpl(Map<String, String> variables) {
        this.variables = variables;
    }

    private static Map<String, String> toMap(Env env) {
        final Map<String, String> result = new HashMap<>();
        for (Env.Property property : env.getProperties()) {
            result.put(property.getName(), property.getValue() == null ? "" : property.getValue());
        }
        return result;
    }

    @Override
    public String getStringValue(String value) throws APIException {
        final Matcher matcher = REFERENCE.matcher(value);
        if (!matcher.find()) {
            return value;
        }
        final StringBuilder result = new StringBuilder();
        do {
            final String name = matcher.group(1).trim();
            final String replacement = lookup(name);
            if (replacement == null) {
                throw new APIException("Undefined variable '" + name + "' in '" + value + "'");
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        while (matcher.find());
        matcher.appendTail(result);
        return result.toString();
    }

    private String lookup(String name) {
        final String value = variables.get(name);
        if (value != null) {
            return value;
        }
        final String property = System.getProperty(name);
        return property != null ? property : System.getenv(name);
    }

    @Override
    public DataTypeConverter withVariables(Properties newVariables) {
        final Map<String, String> merged = new HashMap<>(variables);
        newVariables.stringPropertyNames().forEach(name -> merged.put(name, newVariables.getProperty(name)));
        return new DataTypeConverterImpl(merged);
    }
}
