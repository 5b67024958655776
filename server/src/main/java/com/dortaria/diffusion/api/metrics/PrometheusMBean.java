package com.dortaria.diffusion.api.metrics;

import com.dortaria.diffusion.management.DocumentedMBean;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An MBean whose attributes are also exported as Prometheus metrics. The attributes exported are
 * those of its documented interface: the interface, annotated with {@link DocumentedMBean}, that
 * the MBean implements.
 */
public interface PrometheusMBean {

    /**
     * Returns the documented interface of an MBean: the first interface annotated with
     * {@link DocumentedMBean} found among those its class and superclasses implement, searching
     * each class's interfaces before the interfaces they extend.
     *
     * @param mBean the MBean
     * @return the documented interface, or null if it implements none
     */
    static Class<?> getDocumentedInterface(PrometheusMBean mBean) {
        for (Class<?> c = mBean.getClass(); c != null; c = c.getSuperclass()) {
            final Deque<Class<?>> pending = new ArrayDeque<>();
            for (Class<?> i : c.getInterfaces()) {
                pending.add(i);
            }
            while (!pending.isEmpty()) {
                final Class<?> i = pending.removeFirst();
                if (i.isAnnotationPresent(DocumentedMBean.class)) {
                    return i;
                }
                for (Class<?> parent : i.getInterfaces()) {
                    pending.add(parent);
                }
            }
        }
        return null;
    }
}
