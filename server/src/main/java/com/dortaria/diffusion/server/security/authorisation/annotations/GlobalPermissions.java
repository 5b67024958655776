package com.dortaria.diffusion.server.security.authorisation.annotations;

import com.dortaria.diffusion.client.types.GlobalPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the global permissions that the current security context must hold
 * to call the annotated method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface GlobalPermissions {

    /**
     * @return the required global permissions
     */
    GlobalPermission[] value() default {};

    /**
     * @return an expression, evaluated on the target, that yields the required
     * permissions as an {@code ImmutableEnumSet<GlobalPermission>}; used instead
     * of {@link #value()} when the permissions depend on the call
     */
    String expression() default "";
}
