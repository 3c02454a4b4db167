/*
 * Process-wide holder: fqdn on the single INSTANCE is null until the first report and is replaced
 * by each later one.
 */
package app.filter;

/**
 * The SUPL server FQDN last reported by the engine.
 */
public final class SuplServerInfo {
    public static final SuplServerInfo INSTANCE = new SuplServerInfo();
    public String fqdn;
}
