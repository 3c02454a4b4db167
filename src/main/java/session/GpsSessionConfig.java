/*
 * Mutable holder for GpsSession(GpsSessionConfig): five fields are copied, and startTime and
 * fixReport go to initialize.
 */
package session;

import fusedlocation.state.AppStateListener;

public final class GpsSessionConfig {
    public boolean suplValid;
    public boolean xtraValid;
    public long interval;
    public int operationMode;
    public int connectionType;
    public AppStateListener fixReport;
    public long startTime;
}
