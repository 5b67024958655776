package com.dortaria.diffusion.statistics;

import java.util.HashMap;

/**
 * A map to arrays of metric values.
 *
 * @param <K> the key type
 */
public final class LongValuesMap<K> extends HashMap<K, long[]> {

    private static final long serialVersionUID = 1L;
}
