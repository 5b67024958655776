package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The metrics of the entities of the server that have no dimensions: for
 * each, its entity class and metric names, and the values in the order of
 * the names.
 */
@Immutable
public final class ServerMetrics {

    private final List<Pair<String, List<String>>> entities;
    private final List<long[]> values;

    /**
     * Constructor.
     *
     * @param entities the entity classes with their metric names
     * @param values the values of each entity, in the same order
     */
    public ServerMetrics(List<Pair<String, List<String>>> entities, List<long[]> values) {
        this.entities = entities;
        this.values = values;
    }

    /**
     * @return the entity classes with their metric names
     */
    public List<Pair<String, List<String>>> getEntities() {
        return entities;
    }

    /**
     * @return the values of each entity, in the order of the entities
     */
    public List<long[]> getValues() {
        return values;
    }
}
