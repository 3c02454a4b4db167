package filter;

/**
 * Marker of a manager that follows the GNSS engine (FrameworkManager).
 */
public interface EngineListener {
}
