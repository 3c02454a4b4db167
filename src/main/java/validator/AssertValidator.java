/*
 * Contract that turns a raw assert string and extras into an AssertRecord, or null.
 */
package validator;

import assertion.AssertRecord;

public interface AssertValidator {
    AssertRecord validate(String input, long timestamp, Object ... extras);
}
