package com.dortaria.diffusion.usage.properties;

import java.util.Map;
import java.util.function.Function;

/**
 * Reads a properties resource into a map.
 */
public interface PropertiesFileToMapMapper extends Function<String, Map<String, String>> {
}
