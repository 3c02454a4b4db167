package gnss.motion;

/**
 * The engine manager a stop controller reports to (GnssEngineManager), which the controllers cast back.
 */
public interface ManagerInterface {
}
