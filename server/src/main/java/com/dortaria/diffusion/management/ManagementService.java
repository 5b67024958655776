package com.dortaria.diffusion.management;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;

/**
 * Registers MBeans with the platform MBean server, under object names in the
 * server's JMX domain.
 */
public interface ManagementService {

    /**
     * Register an MBean.
     *
     * @param mBeanImplementation the MBean
     * @param mBeanInterface the management interface of the MBean
     * @param type the type of the MBean
     * @param name the name of the MBean, or null
     * @param additionalProperties further object name properties
     * @param <T> the management interface type
     */
    <T> void register(
        T mBeanImplementation,
        Class<T> mBeanInterface,
        String type,
        String name,
        List<Pair<String, String>> additionalProperties);

    /**
     * Register a named MBean.
     *
     * @param mBeanImplementation the MBean
     * @param mBeanInterface the management interface of the MBean
     * @param type the type of the MBean
     * @param name the name of the MBean, or null
     * @param <T> the management interface type
     */
    default <T> void register(T mBeanImplementation, Class<T> mBeanInterface, String type, String name) {
        register(mBeanImplementation, mBeanInterface, type, name, Collections.emptyList());
    }

    /**
     * Register an MBean of which there is one of its type.
     *
     * @param mBeanImplementation the MBean
     * @param mBeanInterface the management interface of the MBean
     * @param type the type of the MBean
     * @param <T> the management interface type
     */
    default <T> void register(T mBeanImplementation, Class<T> mBeanInterface, String type) {
        register(mBeanImplementation, mBeanInterface, type, null);
    }

    /**
     * Unregister an MBean.
     *
     * @param type the type of the MBean
     * @param name the name of the MBean, or null
     * @param additionalProperties further object name properties
     */
    void unregister(String type, String name, List<Pair<String, String>> additionalProperties);

    /**
     * Unregister a named MBean.
     *
     * @param type the type of the MBean
     * @param name the name of the MBean, or null
     */
    default void unregister(String type, String name) {
        unregister(type, name, Collections.emptyList());
    }

    /**
     * Unregister the MBean of which there is one of its type.
     *
     * @param type the type of the MBean
     */
    default void unregister(String type) {
        unregister(type, null);
    }
}
