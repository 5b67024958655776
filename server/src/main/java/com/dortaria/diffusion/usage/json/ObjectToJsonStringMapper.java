package com.dortaria.diffusion.usage.json;

import java.util.function.Function;

/**
 * Maps an object to JSON text.
 */
public interface ObjectToJsonStringMapper extends Function<Object, String> {
}
