/*
 * Category labels for log entries; only the constant names are defined here.
 */
package app.brimevia.model;

public enum LogCategory {
    REQUEST, DEVICE, NETWORK, PACKAGE, GNSS_ENGINE, LOC_FRAMEWORK, SETTING, ASSERT, DATA, EVENT, SESSION, NON_FRAMEWORK, GMS, API_USAGE
}
