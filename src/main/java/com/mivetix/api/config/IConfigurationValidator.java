/*
 * Contract for checking a config value at a given path before it is written, answered with a
 * result record.
 */
package com.mivetix.api.config;

/**
 * Checks a value before it is written to a config key.
 */
@FunctionalInterface
public interface IConfigurationValidator {

    ValidationResult validate(String path, Object value);

    /**
     * A passing result carries a null message, and a failing one carries the reason.
     */
    record ValidationResult(boolean valid, String message) {

        public static ValidationResult ok() {
            return new ValidationResult(true, null);
        }

        public static ValidationResult fail(String message) {
            return new ValidationResult(false, message);
        }
    }
}
