package com.dortaria.diffusion.api.metrics;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an MBean attribute that is exported as a Prometheus counter: a value that only increases.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Counter {

    /**
     * @return the unit of the value, for example {@code bytes}; empty for none
     */
    String value() default "";
}
