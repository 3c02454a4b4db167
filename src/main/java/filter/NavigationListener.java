package filter;

/**
 * Marker of a manager that follows navigation state (FrameworkManager).
 */
public interface NavigationListener {
}
