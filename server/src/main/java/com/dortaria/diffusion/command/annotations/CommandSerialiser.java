package com.dortaria.diffusion.command.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the serialiser that gives the wire encoding of a command value type. A service
 * definition that names only its value types finds its serialisers by this mark.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandSerialiser {

    /**
     * @return the name of the encoding in the protocol specification
     */
    String spec();

    /**
     * @return the value type the serialiser reads and writes
     */
    Class<?> valueType();
}
