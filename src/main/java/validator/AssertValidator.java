package validator;

import assertion.AssertInfo2;

/**
 * Returns the parsed assertion, or null when the input is not one to report.
 */
public interface AssertValidator {
    AssertInfo2 validate(String input, long timestamp, Object ... extras);
}
