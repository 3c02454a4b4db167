/*
 * Holds constants only; the private constructor keeps the class from being instantiated.
 */
package config;

/**
 * Application constants.
 */
public final class AppConfig {
    /** The application package, recorded in assert records. */
    public static final String appName = "com.sec.location.nsflp2";

    private AppConfig() {
    }
}
