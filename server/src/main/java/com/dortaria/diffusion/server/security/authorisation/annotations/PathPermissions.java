package com.dortaria.diffusion.server.security.authorisation.annotations;

import com.dortaria.diffusion.client.types.PathPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the path permissions that the current security context must hold
 * for a path. On a parameter the path is the parameter's value; on a method,
 * or with {@link #path()}, it is given by an expression.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface PathPermissions {

    /**
     * @return the required path permissions
     */
    PathPermission[] value();

    /**
     * @return an expression giving the path to check: {@code $n} is the n-th
     * parameter and a leading {@code .} applies to the annotated parameter;
     * empty to use the annotated parameter itself
     */
    String path() default "";

    /**
     * @return an expression which, if true, grants access without the
     * permissions, for example to the owner of a topic; empty for none
     */
    String unless() default "";
}
