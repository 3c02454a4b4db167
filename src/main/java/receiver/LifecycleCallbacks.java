package receiver;

/**
 * Receiver of package added/removed events (PackageInfoManager), which PackageReceiver casts back.
 */
public interface LifecycleCallbacks {
}
