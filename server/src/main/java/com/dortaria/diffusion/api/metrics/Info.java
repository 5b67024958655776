package com.dortaria.diffusion.api.metrics;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an MBean attribute that is exported as a Prometheus info metric, its value as a label.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Info {

    /**
     * @return the label that holds the value
     */
    String key() default "value";

    /**
     * @return further labels, as pairs of a label and the name of the public no-argument method of
     *         the MBean that gives its value
     */
    String[] additional() default {};
}
