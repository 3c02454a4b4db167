package receiver;

/**
 * Receiver of process events (PackageInfoManager), which ProcessDeathListener casts back.
 */
public interface LocationManagerCallbacks {
}
