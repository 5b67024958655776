/*
 * Defines a check on a client-proposed property value by key, with per-value Validators whose
 * set-membership and regular-expression variants expose their set or pattern.
 */
package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import java.util.Map;
import java.util.Set;

public interface PropertyValidation {
    boolean isValid(String key, String value);
    Map<String, Validator> getValidators();
    interface Validator {
        boolean isValid(String value);
        interface SetValidator extends Validator {
            Set<String> getSet();
        }
        interface RegexValidator extends Validator {
            String getRegex();
        }
    }
}
