package event;

/**
 * Receiver of the broadcasts EventReceiver handles (FlpEventManager), which the receiver casts back.
 */
public interface ServiceLifecycle {
}
