package com.dortaria.diffusion.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents an MBean interface: its type and the form of its object names.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DocumentedMBean {

    /**
     * @return the MBean type, the {@code type} key of its object names
     */
    String type();

    /**
     * @return the form of the object names of the MBean
     */
    String objectNameFormat();
}
