package com.dortaria.diffusion.api.metrics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;

import javax.management.ObjectName;

/**
 * The registry of MBeans whose attributes are exported as Prometheus metrics.
 */
public interface MBeanExports {

    /**
     * Exports the attributes of an MBean, replacing any MBean of the same object name.
     *
     * @param mBean the MBean
     * @param objectName the MBean's object name
     * @param name the value of the {@code name} label of its metrics, or null for none
     * @param additionalProperties further labels of its metrics, as pairs of label and value
     */
    void addMBean(
        PrometheusMBean mBean,
        ObjectName objectName,
        String name,
        List<Pair<String, String>> additionalProperties);

    /**
     * Stops exporting the attributes of an MBean.
     *
     * @param objectName the MBean's object name
     */
    void removeMBean(ObjectName objectName);
}
