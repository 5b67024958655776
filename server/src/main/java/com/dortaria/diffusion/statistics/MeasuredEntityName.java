package com.dortaria.diffusion.statistics;

import java.util.Collections;
import java.util.List;

/**
 * The name of a measured entity: an entity class, such as "network", with a
 * list of dimension labels and values, such as server=alpha.
 */
public interface MeasuredEntityName extends Comparable<MeasuredEntityName> {

    /**
     * Create a name with no dimensions.
     *
     * @param entityClass the entity class
     * @return the name
     */
    static MeasuredEntityName createMeasuredEntityName(String entityClass) {
        return new MeasuredEntityNameImpl(entityClass, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * @param label the dimension label
     * @param value the dimension value, which may be null
     * @return a name with this name's dimensions and one more
     */
    MeasuredEntityName dimension(String label, String value);

    /**
     * @param labels the dimension labels
     * @param values the dimension values, as many as the labels
     * @return a name with this name's dimensions and these
     */
    MeasuredEntityName dimension(List<String> labels, List<String> values);

    /**
     * @return the entity class
     */
    String getEntityClass();

    /**
     * @return the dimension labels
     */
    List<String> getDimensionLabels();

    /**
     * @return the dimension values, one for each label
     */
    List<String> getDimensionValues();
}
