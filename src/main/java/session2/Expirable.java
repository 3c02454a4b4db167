package session2;

/**
 * A session that can tell whether it is stale at a given time.
 */
public interface Expirable {
	/**
	 * Boxed result, but the implementations shown never return null.
	 */
	Boolean isExpired(long currentTime);
}
