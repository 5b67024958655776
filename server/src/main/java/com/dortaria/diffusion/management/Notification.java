package com.dortaria.diffusion.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A notification that an MBean publishes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Notification {

    /**
     * @return the class of the notifications published
     */
    Class<? extends javax.management.Notification> published();

    /**
     * @return the description of the notification
     */
    String description();
}
