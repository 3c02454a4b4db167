package fusedlocation.state;

/**
 * Owner of an AppStateDetector (FusedRequestManager), which the detector casts back to report GPS operations and app-state logs.
 */
public interface AppStateListener {
}
