package flp.state;

/**
 * Receiver of data-connection state changes (NetworkManager), which DataStateListener casts back.
 */
public interface SessionListener {
}
